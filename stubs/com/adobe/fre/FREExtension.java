// Stand-in for the AIR runtime's Java API (com.adobe.fre), which can't be had here: the runtime
// loads an extension through this interface.
package com.adobe.fre;

public interface FREExtension {

	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
