/*
 * Reports each destroyed servlet session to the AuditLogManager singleton as a logout; session
 * creation triggers nothing.
 */
package com.valrabex.sugarloaf;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionListener implements HttpSessionListener {

	public void sessionCreated(HttpSessionEvent event) {
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		AuditLogManager.getInstance().logout(event.getSession());
	}

}
