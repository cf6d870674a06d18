package com.gardatia.sandbox.guard.a;

/**
 * Callback base; subclasses receive each message as a plain string.
 */
public abstract class MessageHandler {
	
	abstract public void onMessage(String msg);
	
}
