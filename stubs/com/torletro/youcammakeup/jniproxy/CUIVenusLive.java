/*
 * Stand-in (stubs/) for the face engine's live (camera) proxy. Only app/venus/ModelFileProbe
 * names it, as its base class; nothing calls a member of it.
 */
package com.torletro.youcammakeup.jniproxy;

public class CUIVenusLive {
}
