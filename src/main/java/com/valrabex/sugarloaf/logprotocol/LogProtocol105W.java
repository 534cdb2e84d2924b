/*
 * Extends the protocol 105 sender and keeps its negotiation, logout and query records, replacing
 * only the login packet. That packet carries the same fields in the same order and widths as the
 * parent's, so a receiver can read both the same way.
 */
package com.valrabex.sugarloaf.logprotocol;

import com.valrabex.sugarloaf.AuditLog;
import com.valrabex.sugarloaf.ConfigBase;
import com.valrabex.sugarloaf.PacketBuffer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Protocol 105 variant that differs only in the login record.
 */
public class LogProtocol105W extends LogProtocol105 {

	public LogProtocol105W(ConfigBase conf) {
		super(conf);
	}

	public void sendLogin(AuditLog.Login log, OutputStream os, PacketBuffer buffer) throws IOException {
		PacketUtil2 p = new PacketUtil2(conf, buffer, PacketUtil.DB_LOG_FLAG_SESSION);
		p.appendString("uniq_id", 32, log.getIndex());
		p.appendString("ora_id", 256, conf.getLogvalueServerAccount());
		p.appendString("ora_app", 256, "USER TRACER");
		p.appendString("clt_ip", 16, log.getIp());
		p.appendInt("service_idx", conf.getLogvalueServiceIndex());
		p.appendString("server_ip", 16, conf.getLogvalueServerIp());
		p.appendInt("server_port", conf.getLogvalueServerPort());
		p.appendShort("action", 3);
		p.appendUShort("loglevel", 5);
		p.appendString("ldap_sno", 64, log.getId());
		p.appendString("ldap_name", 64, log.getName());
		// svc_type is fixed at 1 here instead of coming from the configuration.
		p.appendInt("svc_type", 1);
		p.appendInt("group_index", conf.getLog105GroupIndex());

		// Length and CRC are set only after the last field is appended. The write then sends just
		// the first getPos bytes of the shared buffer.
		p.updateLengthAndCrc();
		os.write(buffer.getBuffer(), 0, buffer.getPos());
	}
}
