// Stand-in for the app engine SDK's web view, which hosts the JS that calls the module. The engine
// can't run here; MacnetsApi only hands this to its base class.
package com.uzmap.pkg.uzcore;

public class UZWebView {
}
