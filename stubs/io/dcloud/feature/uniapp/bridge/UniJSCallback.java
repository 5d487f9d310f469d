// Stand-in for the uni-app host SDK (not served by any registry): only what the plugin uses.
package io.dcloud.feature.uniapp.bridge;

/** The JS callback of a module call: invoke hands the reply to the page. */
public interface UniJSCallback {
    void invoke(Object data);
}
