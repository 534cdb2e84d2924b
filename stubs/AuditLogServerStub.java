/*
 * STAND-IN for the audit log server, which is another maker's product and cannot be had here.
 * It is not that server: it listens on 127.0.0.1 (port 3120 unless given), answers the agent's
 * protocol negotiation, splits what arrives into records as the agent's packet builders frame
 * them and prints one line per record with its readable fields. Every line comes from the bytes
 * received. Run: java stubs/AuditLogServerStub.java [port]
 */
package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public class AuditLogServerStub extends Thread {

    /** field layouts of the V105_WASFP records: t time, s string, n number, b binary; no name = not shown */
    private static final String[][] WASFP = {
        {"700", "LOGIN", "t:time,s:uniq_id,b:user_hash"},
        {"701", "LOGOUT", "t:time,s:uniq_id,t:login_time"},
        {"703", "NEWDAY_SESSION", "t:time,t:login_time,s:uniq_id,b:user_hash"},
        {"705", "QUERY", "t:time,s:uniq_id,n:qry_id,n:flag,n:,n:,s:,n:,s:,s:,n:action,s:,n:loglevel,s:sql_hash,n:,"
                + "b:login_hash,b:exec_hash,b:stat_hash,s:stmt,b:format_hash,n:,n:qry_no,n:query_time_sec,"
                + "n:query_time_ms,n:,n:,n:,b:result_hash,b:bind_hash"},
        {"709", "USER", "t:time,b:user_hash,s:account,s:app,s:,s:,s:,s:,s:clt_ip,n:,n:service_idx,s:server_ip,"
                + "n:server_port,s:,s:,n:action,s:,n:loglevel,s:,s:,s:user_id,s:user_name,s:,n:,n:,s:server_ip2"},
        {"710", "QUERY_TEXT", "t:time,b:hash,s:formal_sql"},
        {"711", "BIND_TEXT", "t:time,b:hash,s:text"},
        {"712", "RESULT_TEXT", "t:time,b:hash,s:text"},
        {"715", "CHECK_TABLE", "t:time"}};

    private final ServerSocket server;
    private final List<String> lines = new ArrayList<String>();

    public AuditLogServerStub(int port) throws IOException {
        super("AuditLogServerStub");
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        AuditLogServerStub stub = new AuditLogServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 3120);
        System.out.println("audit log server stand-in listening on 127.0.0.1:" + stub.getPort());
        stub.run();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** the lines printed so far */
    public List<String> getLines() {
        synchronized (lines) {
            return new ArrayList<String>(lines);
        }
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                new Thread() {
                    public void run() {
                        serve(socket);
                    }
                }.start();
            } catch (IOException e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    private void print(String line) {
        synchronized (lines) {
            lines.add(line);
        }
        System.out.println(line);
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int first = in.read();
            if (first == 0x0b) {
                int version = in.read();
                out.write(version);
                if (version == 9) {
                    fixed(in, "V9", 2000);
                } else {
                    fixed(in, "V103", 2012);
                }
            } else if (first == 0x2b) {
                byte[] rest = new byte[5];
                in.readFully(rest);
                out.write(new byte[] {rest[4], rest[3], rest[2], rest[1]});
                named(in, "V105");
            } else if (first == 0x87) {
                in.readFully(new byte[7]);
                out.write(new byte[] {1, 0});
                v106(in);
            } else if (first == 0x20) {
                out.write(in.read());
                wasfp(in);
            } else if (first != -1) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = (char) first + reader.readLine();
                for (; line != null; line = reader.readLine()) {
                    print("DBG " + line);
                }
            }
        } catch (IOException e) {
            // the connection ended inside a record
        } finally {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    // ---- V9 and V103: fixed size packets, type in byte 0, aligned big-endian fields
    private void fixed(DataInputStream in, String proto, int size) throws IOException {
        byte[] p = new byte[size];
        while (readRecord(in, p)) {
            Fixed f = new Fixed(p);
            String index = f.str(32);
            f.align(4);
            int type = p[0] & 0xff;
            StringBuffer line = new StringBuffer(proto).append(String.format(" 0x%02x ", type));
            if (type == 0x11) {
                String account = f.str(256);
                String app = f.str(256);
                f.skip(4 * 256);
                String ip = f.str(16);
                if (size == 2012) f.num(4);
                int svc = f.num(4);
                String serverIp = f.str(16);
                int port = f.num(4);
                f.skip(21 + 64);
                f.num(2);
                f.skip(64);
                if (size == 2012) f.num(2);
                f.skip(21 + 21);
                String id = f.str(64);
                String name = f.str(64);
                line.append("LOGIN uniq_id=").append(index).append(" account=").append(account).append(" app=").append(app)
                        .append(" clt_ip=").append(ip).append(" service_idx=").append(svc).append(" server=")
                        .append(serverIp).append(':').append(port).append(" user_id=").append(id);
                if (size == 2012) line.append(" user_name=").append(name);
            } else if (type == 0x12) {
                line.append("LOGOUT uniq_id=").append(index);
            } else {
                int seq = f.num(4);
                line.append(type == 0x13 ? "QUERY" : type == 0x14 ? "SQL_TEXT" : type == 0x19 ? "BIND"
                        : type == 0x22 ? "RESULT_TEXT" : type == 0x15 ? "QUERY_END" : "UNKNOWN");
                line.append(" uniq_id=").append(index).append(" qry_id=").append(seq);
                if (type == 0x13) {
                    line.append(" qry_size=").append(f.num(4));
                } else if (type == 0x14 || type == 0x22) {
                    int len = f.num(4);
                    line.append(" len=").append(len).append(" text=").append(escape(new String(p, f.pos, len)));
                } else if (type == 0x19) {
                    line.append(" idx=").append(f.num(4));
                    f.num(4);
                    line.append(" value=").append(escape(f.str(1000)));
                } else if (type == 0x15) {
                    line.append(" query_time_sec=").append(f.num(4)).append(" query_time_ms=").append(f.num(4));
                }
            }
            print(line.toString());
        }
    }

    private static class Fixed {
        byte[] p;
        int pos = 2;

        Fixed(byte[] p) {
            this.p = p;
        }

        void align(int n) {
            pos = (pos + n - 1) / n * n;
        }

        void skip(int n) {
            pos += n;
        }

        String str(int n) {
            String s = zeroTerminated(p, pos, n);
            pos += n;
            return s;
        }

        int num(int n) {
            align(n);
            int v = 0;
            for (int i = 0; i < n; i++) v = v << 8 | (p[pos + i] & 0xff);
            pos += n;
            return v;
        }
    }

    // ---- V105 and V105W: 8 byte header (flag, checksum, body length) and named, typed values
    private void named(DataInputStream in, String proto) throws IOException {
        byte[] head = new byte[8];
        while (readRecord(in, head)) {
            int flag = (head[0] & 0xff) << 8 | (head[1] & 0xff);
            byte[] body = new byte[(int) be(head, 4, 4)];
            in.readFully(body);
            StringBuffer line = new StringBuffer(proto).append(String.format(" 0x%02x %s", flag, v105Name(flag)));
            int pos = 0;
            while (pos < body.length) {
                int end = pos;
                while (body[end] != 0) end++;
                String name = new String(body, pos, end - pos);
                int type = body[end + 1];
                int len = body[end + 2] & 0xff;
                pos = end + 3;
                if (len == 0xff) {
                    len = (int) be(body, pos, 2);
                    pos += 2;
                } else if (len == 0xfe) {
                    len = (int) be(body, pos, 4);
                    pos += 4;
                }
                line.append(' ').append(name).append('=');
                if (type == 2) {
                    line.append(escape(new String(body, pos, len)));
                } else if (type == 3) {
                    line.append(hex(body, pos, len));
                } else {
                    long v = be(body, pos, len);
                    if (type == 0 && len < 8 && (v >> (len * 8 - 1)) != 0) v -= 1L << (len * 8);
                    line.append(v);
                }
                pos += len;
            }
            print(line.toString());
        }
    }

    private static String v105Name(int flag) {
        switch (flag) {
            case 0x11: return "LOGIN";
            case 0x12: return "LOGOUT";
            case 0x13: return "QUERY";
            case 0x14: return "SQL_TEXT";
            case 0x19: return "BIND";
            case 0x22: return "RESULT";
            case 0x15: return "QUERY_END";
            default: return "UNKNOWN";
        }
    }

    // ---- V106: raw little-endian fields, total length first
    private void v106(DataInputStream in) throws IOException {
        byte[] head = new byte[4];
        while (readRecord(in, head)) {
            byte[] p = new byte[(int) le(head, 0) - 4];
            in.readFully(p);
            int code = (int) le(p, 0);
            Raw r = new Raw(p);
            String index = r.fixed(32);
            StringBuffer line = new StringBuffer("V106 ").append(code).append(' ');
            if (code == 17) {
                line.append("LOGIN uniq_id=").append(index).append(" account=").append(r.var()).append(" app=").append(r.var())
                        .append(" clt_ip=").append(r.fixed(16)).append(" user_id=").append(r.var())
                        .append(" user_name=").append(r.var());
            } else if (code == 18) {
                line.append("LOGOUT uniq_id=").append(index);
            } else {
                line.append(code == 33 ? "QUERY" : code == 34 ? "BIND" : code == 49 ? "RESULT" : code == 50 ? "QUERY_END" : "UNKNOWN");
                line.append(" uniq_id=").append(index).append(" qry_id=").append(r.num());
                if (code == 33) {
                    line.append(" sql=").append(escape(r.var()));
                } else if (code == 34) {
                    line.append(" idx=").append(r.num());
                    r.num();
                    line.append(" value=").append(escape(r.var()));
                } else if (code == 49) {
                    line.append(" rst_type=").append(r.num()).append(" row=").append(escape(r.var()));
                } else if (code == 50) {
                    line.append(" query_time_sec=").append(r.num()).append(" query_time_ms=").append(r.num())
                            .append(" row_count=").append(r.num());
                }
            }
            print(line.toString());
        }
    }

    private static class Raw {
        byte[] p;
        int pos = 4;

        Raw(byte[] p) {
            this.p = p;
        }

        int num() {
            int v = (int) le(p, pos);
            pos += 4;
            return v;
        }

        String fixed(int n) {
            String s = zeroTerminated(p, pos, n);
            pos += n;
            return s;
        }

        String var() {
            int len = num();
            String s = new String(p, pos, len);
            pos += len;
            return s;
        }
    }

    // ---- V105_WASFP: length, flag, length-prefixed values, CRC32
    private void wasfp(DataInputStream in) throws IOException {
        byte[] head = new byte[4];
        while (readRecord(in, head)) {
            byte[] p = new byte[(int) be(head, 0, 4) + 4];
            in.readFully(p);
            int len = p.length - 4;
            CRC32 crc = new CRC32();
            crc.update(p, 0, len);
            int flag = (int) be(p, 0, 4);
            String[] layout = {"", "UNKNOWN", ""};
            for (int i = 0; i < WASFP.length; i++) {
                if (WASFP[i][0].equals(String.valueOf(flag))) layout = WASFP[i];
            }
            StringBuffer line = new StringBuffer("V105_WASFP ").append(flag).append(' ').append(layout[1]);
            String[] fields = layout[2].split(",");
            int pos = 4;
            for (int i = 0; pos < len; i++) {
                int vlen = (int) be(p, pos, 4);
                pos += 4;
                String[] field = i < fields.length ? fields[i].split(":", -1) : new String[] {"s", "value" + i};
                if (field.length > 1 && field[1].length() > 0) {
                    line.append(' ').append(field[1]).append('=');
                    if (field[0].equals("s")) {
                        line.append(escape(new String(p, pos, vlen > 0 && p[pos + vlen - 1] == 0 ? vlen - 1 : vlen)));
                    } else if (field[0].equals("b")) {
                        line.append(hex(p, pos, vlen));
                    } else {
                        line.append(be(p, pos, vlen));
                    }
                }
                pos += vlen;
            }
            if (crc.getValue() != be(p, len, 4)) line.append(" BAD_CRC");
            print(line.toString());
        }
    }

    /** false at a clean end of the stream before a record */
    private static boolean readRecord(DataInputStream in, byte[] buf) throws IOException {
        int first = in.read();
        if (first == -1) return false;
        buf[0] = (byte) first;
        in.readFully(buf, 1, buf.length - 1);
        return true;
    }

    /** the text of a fixed-size field, up to its first zero byte */
    private static String zeroTerminated(byte[] p, int pos, int n) {
        int end = pos;
        while (end < pos + n && p[end] != 0) end++;
        return new String(p, pos, end - pos);
    }

    private static long be(byte[] p, int pos, int len) {
        long v = 0;
        for (int i = 0; i < len; i++) v = v << 8 | (p[pos + i] & 0xff);
        return v;
    }

    private static long le(byte[] p, int pos) {
        long v = 0;
        for (int i = 3; i >= 0; i--) v = v << 8 | (p[pos + i] & 0xff);
        return v;
    }

    private static String hex(byte[] p, int pos, int len) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < len; i++) buf.append(String.format("%02x", p[pos + i] & 0xff));
        return buf.toString();
    }

    private static String escape(String s) {
        return s.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }
}
