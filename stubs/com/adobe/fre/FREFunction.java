// Stand-in for the AIR runtime's Java API (com.adobe.fre), which can't be had here: a native
// function that ActionScript calls by the name the context registers it under.
package com.adobe.fre;

public interface FREFunction {

	FREObject call(FREContext context, FREObject[] args);
}
