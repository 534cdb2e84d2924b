/*
 * Receives servlet session attribute events and passes removals and replacements, with the
 * attribute name and its HttpSession, to the AuditLogManager singleton; additions are ignored.
 */
package com.valrabex.sugarloaf;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

public class SessionAttributeListener implements HttpSessionAttributeListener {

	public void attributeAdded(HttpSessionBindingEvent event) {
	}

	public void attributeRemoved(HttpSessionBindingEvent event) {
		AuditLogManager.getInstance().sessionRemoved(event.getName(), event.getSession());
	}

	public void attributeReplaced(HttpSessionBindingEvent event) {
		AuditLogManager.getInstance().sessionReplace(event.getName(), event.getSession());
	}

}
