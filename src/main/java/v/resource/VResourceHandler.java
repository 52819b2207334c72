/*
 * Callbacks that receive the manager with a settable resource, plus a destroy hook.
 */
package v.resource;

public interface VResourceHandler {

	Object onResource(VResourceMgr resourceMgr, VStatusResource0 resource);

	void onDestory(VResourceMgr resourceMgr);
}
