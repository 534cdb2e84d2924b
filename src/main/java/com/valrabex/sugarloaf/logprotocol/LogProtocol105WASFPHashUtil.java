/*
 * Hashes session users, SQL query text, literal lists, bind values and result text with SHA-1, and
 * sends a definition packet built by PacketUtil3 to the given stream only the first time a hash
 * appears in the current HashList, so that later records can carry just the hash. HashLists are
 * held in hashLists, keyed by the value LogProtocol105WASFP.getFirstTimeInDay returns for the
 * event time, and getHashList creates them when first needed. getUserHashCode and getQueryHashCode
 * both stamp the list's last access time. Unless time has gone backwards, they run the expiry
 * sweep at most once per HASHMAP_EXPIRE_CHECK_TERM; the sweep drops idle lists, so their hashes
 * are announced again afterwards. getStatisticHash and getStatisticStmt build a per-query key and
 * a quoted value list and touch no shared state.
 */
package com.valrabex.sugarloaf.logprotocol;

import com.valrabex.sugarloaf.AuditLog;
import com.valrabex.sugarloaf.ConfigBase;
import com.valrabex.sugarloaf.Constant;
import com.valrabex.sugarloaf.PacketBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

public class LogProtocol105WASFPHashUtil {
   /**
    * The config is kept by reference and read again on every call, so encoding and server values
    * take effect as the config reports them at that moment.
    */
   public LogProtocol105WASFPHashUtil(ConfigBase conf) {
      this.conf = conf;
   }

   /**
    * Hashes the user identity and returns the 20-byte SHA-1 on every call, but writes a user-hash
    * packet to out only when the hash is new to the current HashList. buffer is overwritten by
    * that packet.
    */
   public byte[] getUserHashCode(long time, LogProtocol105WASFP.SessionInfo info, String userKey, OutputStream out, PacketBuffer buffer) throws IOException {
      MessageDigest digest = null;

      try {
         digest = MessageDigest.getInstance("SHA-1");
      } catch (NoSuchAlgorithmException e) {
         throw new IOException("NoSuchAlgorithmException" + e.getMessage());
      }

      byte[] labelBytes;
      byte[] keyBytes;
      byte[] idBytes;
      byte[] ipBytes;
      // A null encoding makes getBytes use the platform default charset, so the hash depends on
      // that default.
      if (this.conf.getLoggingEncoding() == null) {
         labelBytes = "WAS_HASH".getBytes();
         keyBytes = userKey.getBytes();
         idBytes = info.getId().getBytes();
         ipBytes = info.getIp().getBytes();
      } else {
         labelBytes = "WAS_HASH".getBytes(this.conf.getLoggingEncoding());
         keyBytes = userKey.getBytes(this.conf.getLoggingEncoding());
         idBytes = info.getId().getBytes(this.conf.getLoggingEncoding());
         ipBytes = info.getIp().getBytes(this.conf.getLoggingEncoding());
      }

      // Each part is followed by a zero byte, so "ab"+"c" and "a"+"bc" hash differently. The ip
      // bytes are fed twice, so any change to this sequence changes every user hash and makes
      // known users look new.
      digest.update(labelBytes, 0, labelBytes.length);
      digest.update((byte)0);
      digest.update(keyBytes, 0, keyBytes.length);
      digest.update((byte)0);
      digest.update(idBytes, 0, idBytes.length);
      digest.update((byte)0);
      digest.update(ipBytes, 0, ipBytes.length);
      digest.update((byte)0);
      digest.update(ipBytes, 0, ipBytes.length);
      digest.update((byte)0);
      byte[] hash = digest.digest();
      boolean isNew = false;
      HashList hashList = this.getHashList(time);
      // ByteBuffer.wrap gives equals and hashCode based on content, so the set matches hashes by
      // their bytes; a bare byte[] would only match the same array object.
      if (hashList.getUserHashs().add(ByteBuffer.wrap(hash))) {
         isNew = true;
      }

      hashList.setLastAccessTime(time);
      // Example: with lastExpireCheckTime 1000 a call at time 4601 sweeps, because 1000 + 3600 <
      // 4601, while a call at 4600 does not. The second test also sweeps when time moves behind
      // the last check. Because the field starts at 0, the first call with positive time sweeps.
      if (this.lastExpireCheckTime + HASHMAP_EXPIRE_CHECK_TERM < time || time < this.lastExpireCheckTime) {
         this.lastExpireCheckTime = time;
         this.checkExpiredHashMap(time);
      }

      if (isNew) {
         // The field order and the fixed strings and numbers below make up the packet layout, so
         // nothing can be added, dropped or reordered on its own.
         PacketUtil3 packet = new PacketUtil3(this.conf, buffer, PacketUtil3.F_WAS_USER_HASH);
         packet.appendTime(time);
         packet.appendBinary(hash);
         packet.appendString(256, this.conf.getLogvalueServerAccount());
         packet.appendString(256, "USER TRACER");
         packet.appendString("");
         packet.appendString("");
         packet.appendString("");
         packet.appendString("");
         packet.appendString(16, info.getIp());
         if (20091117 <= LogProtocol105WASFP.PROTOCOL_TIME) {
            packet.appendInt(0);
         }

         packet.appendInt(this.conf.getLogvalueServiceIndex());
         packet.appendString(16, this.conf.getLogvalueServerIp());
         packet.appendInt(this.conf.getLogvalueServerPort());
         packet.appendString("");
         packet.appendString("");
         packet.appendShort(3);
         packet.appendString("");
         packet.appendUShort(5);
         packet.appendString("");
         packet.appendString("");
         packet.appendString(64, info.getId());
         packet.appendString(64, info.getName());
         packet.appendString("");
         if (20090929 <= LogProtocol105WASFP.PROTOCOL_TIME) {
            packet.appendInt(1);
            packet.appendInt(0);
         }

         packet.appendString(this.conf.getLogvalueServerIp());
         packet.updateLengthAndCrc();
         // Writes what PacketUtil3 placed in buffer, from index 0 up to its current position.
         out.write(buffer.getBuffer(), 0, buffer.getPos());
      }

      return hash;
   }

   /**
    * Returns four hashes: [0] the formalized query (packet 710), [1] the distinct literal list and
    * [2] the bind values (both 711, sharing the bind set), and [3] the return text (712). A null
    * query text counts as empty, and null binds give an empty bind text.
    */
   byte[][] getQueryHashCode(long time, AuditLog.Query query, OutputStream out, PacketBuffer buffer) throws IOException {
      String queryText = query.getQuery();
      if (queryText == null) {
         queryText = "";
      }

      // An empty TreeMap makes the bind loop produce an empty string, which is still hashed and
      // announced once.
      TreeMap binds = query.getBinds() == null ? new TreeMap() : query.getBinds();
      MessageDigest digest = null;

      try {
         digest = MessageDigest.getInstance("SHA-1");
      } catch (NoSuchAlgorithmException e) {
         throw new IOException("NoSuchAlgorithmException" + e.getMessage());
      }

      byte[][] hashes = new byte[4][];
      // The list is fetched once, so all four hashes of one query go into the same day's sets even
      // if an expiry sweep runs later in the call.
      HashList hashList = this.getHashList(time);
      StringBuffer formal = new StringBuffer();
      StringBuffer literals = new StringBuffer();
      formalize(queryText, formal, literals);
      // The same digest is reused for each call, which works because MessageDigest.digest resets
      // it after producing a hash.
      hashes[0] = this.getStringHash(time, formal.toString(), PacketUtil3.F_WAS_QUERY_HASH, hashList.getQueryHashs(), digest, out, buffer);
      hashes[1] = this.getStringHash(time, literals.toString(), PacketUtil3.F_WAS_BIND_HASH, hashList.getBindHashs(), digest, out, buffer);
      StringBuffer bindText = new StringBuffer();
      boolean first = true;

      // each bind value is escaped and cut to at most 256 characters
      String bindValue;
      // The append is in the loop's update clause, so it runs after the body has added the tab
      // separator for the current value. TreeMap iterates the Integer keys in ascending order, so
      // the values join in bind-index order, e.g. {2:"b",1:"a"} gives "a\tb".
      for(Iterator iterator = binds.keySet().iterator(); iterator.hasNext(); appendEscapedString(bindText, bindValue, 0, Math.min(bindValue.length(), Constant.MAX_BINDVALUE_LENGTH))) {
         Integer bindKey = (Integer)iterator.next();
         bindValue = (String)binds.get(bindKey);
         if (first) {
            first = false;
         } else {
            bindText.append('\t');
         }
      }

      hashes[2] = this.getStringHash(time, bindText.toString(), PacketUtil3.F_WAS_BIND_HASH, hashList.getBindHashs(), digest, out, buffer);
      if (query.getCustomValues() != null && query.getCustomValues().size() != 0) {
         StringBuffer returnText = new StringBuffer();
         Properties customValues = query.getCustomValues();
         Enumeration keys = customValues.keys();

         // Properties enumerates its keys in its own hash order, not sorted, so the order of the
         // lines follows that enumeration.
         while(keys.hasMoreElements()) {
            String name = (String)keys.nextElement();
            String value = customValues.getProperty(name);
            returnText.append(name).append(": ").append(value).append('\n');
         }

         returnText.append("Run complete.");
         String returnStr = returnText.toString();
         // The cut comes after the "Run complete." trailer is added, so a long name/value list can
         // lose the trailer and part of the last value.
         if (returnStr.length() > 1200) {
            returnStr = returnStr.substring(0, 1200);
         }

         hashes[3] = this.getStringHash(time, returnStr, PacketUtil3.F_WAS_RTN_HASH, hashList.getReturnStrHashs(), digest, out, buffer);
      } else {
         // With no custom values the return text is always the same constant, so its hash is
         // cached in the list's single field. Its packet is sent once per HashList, and the hash
         // does not go into returnStrHashs.
         hashes[3] = hashList.getReturnStrHash();
         if (hashes[3] == null) {
            digest.reset();
            hashes[3] = digest.digest(Constant.LOG_MSG_RUN_COMPLETED);
            hashList.setReturnStrHash(hashes[3]);
            PacketUtil3 packet = new PacketUtil3(this.conf, buffer, PacketUtil3.F_WAS_RTN_HASH);
            packet.appendTime(time);
            packet.appendBinary(hashes[3]);
            packet.appendBinary(Constant.LOG_MSG_RUN_COMPLETED);
            packet.updateLengthAndCrc();
            out.write(buffer.getBuffer(), 0, buffer.getPos());
         }
      }

      hashList.setLastAccessTime(time);
      if (this.lastExpireCheckTime + HASHMAP_EXPIRE_CHECK_TERM < time || time < this.lastExpireCheckTime) {
         this.lastExpireCheckTime = time;
         this.checkExpiredHashMap(time);
      }

      return hashes;
   }

   // Replaces numeric and single-quoted literals with ":Zw<n>" markers and
   // collects the distinct literals, tab-separated and escaped, in literals.
   public static void formalize(String query, StringBuffer formal, StringBuffer literals) {
      // Example: "select a from t where b = 10 and c = 'x' and d = 10" gives formal "select a from
      // t where b = :Zw0 and c = :Zw1 and d = :Zw0" and literals "10\t'x'", because a repeated
      // literal reuses its first index.
      int pos = 0;
      int end = query.length();

      // Only the characters accepted by myIsSpace are trimmed at both ends, so trailing whitespace
      // never reaches formal.
      while(pos < end && myIsSpace(query.charAt(pos))) {
         ++pos;
      }

      while(pos < end && myIsSpace(query.charAt(end - 1))) {
         --end;
      }

      ArrayList found = new ArrayList();
      // copied marks where the raw text not yet written to formal begins. Text between literals,
      // comments included, is copied unchanged.
      int copied = pos;

      int index;
      for(; pos < end; pos = skipSpace(query, pos, end)) {
         boolean isLiteral = false;
         int tokenStart = pos;
         char ch = query.charAt(pos);
         // Letters, '_', '$', '#', ':' and '@' start an identifier, and so does any char at or
         // above 127. So ":1" or "@p" stays as written instead of becoming a literal.
         if (!Character.isLetter(ch) && ch != '_' && ch != '$' && ch != '#' && ch != ':' && ch != '@' && ch < 127) {
            // A number starts with a digit, or with '.' followed by a digit, and runs on through
            // letters, digits and dots. So "10abc" and "1.5.2" each count as one literal.
            if (Character.isDigit(ch) || ch == '.' && pos + 1 < end && Character.isDigit(query.charAt(pos + 1))) {
               for(++pos; pos < end; ++pos) {
                  ch = query.charAt(pos);
                  if (!Character.isLetterOrDigit(ch) && ch != '.') {
                     break;
                  }

                  // Lets an exponent sign stay inside the number: for "1e+5" the '+' is skipped,
                  // so the whole text is one literal instead of "1e" followed by "+5".
                  if ((ch == 'e' || ch == 'E') && pos + 1 < end && (query.charAt(pos + 1) == '+' || query.charAt(pos + 1) == '-')) {
                     ++pos;
                  }
               }

               isLiteral = true;
            } else if (ch == '\'') {
               for(++pos; pos < end; ++pos) {
                  // A doubled quote is an escaped quote and stays inside the literal. An
                  // unterminated quote runs to the end, and the quotes are part of the stored
                  // literal, as in 'x'.
                  if (query.charAt(pos) == '\'' && pos + 1 < end && query.charAt(pos + 1) == '\'') {
                     ++pos;
                  } else if (query.charAt(pos) == '\'') {
                     ++pos;
                     break;
                  }
               }

               isLiteral = true;
            } else if (ch == '"') {
               // Double-quoted, bracketed and backquoted tokens are skipped as a whole but not
               // marked as literals, so quoted identifiers stay as written in formal.
               for(++pos; pos < end; ++pos) {
                  if (query.charAt(pos) == '\\' && pos < end) {
                     ++pos;
                  } else if (query.charAt(pos) == '"') {
                     ++pos;
                     break;
                  }
               }
            } else if (ch == '[') {
               for(++pos; pos < end; ++pos) {
                  if (query.charAt(pos) == ']') {
                     ++pos;
                     break;
                  }
               }
            } else if (ch == '`') {
               for(++pos; pos < end; ++pos) {
                  if (query.charAt(pos) == '`') {
                     ++pos;
                     break;
                  }
               }
            } else {
               // Any other single char, such as an operator, is a token of its own.
               ++pos;
            }
         } else {
            ++pos;

            while(pos < end) {
               ch = query.charAt(pos);
               if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '$' || ch == '#' || ch >= 127) {
                  ++pos;
                  continue;
               }
               break;
            }
         }

         if (isLiteral) {
            if (copied < tokenStart) {
               formal.append(query.substring(copied, tokenStart));
            }

            copied = pos;

            String literal = query.substring(tokenStart, pos);

            // A linear search gives each distinct literal the index of its first occurrence.
            for(index = 0; index < found.size() && !((String)found.get(index)).equals(literal); ++index) {
               ;
            }

            if (index == found.size()) {
               found.add(literal);
               if (literals.length() > 0) {
                  literals.append('\t');
               }

               appendEscapedString(literals, literal);
            }

            formal.append((new StringBuffer()).append(":Zw").append(index).toString());
         }
      }

      // Copies the text after the last literal up to the trimmed end.
      if (copied < pos) {
         formal.append(query.subSequence(copied, pos));
      }

   }

   // Skips whitespace and "--", "//" and "/* */" comments; returns the next position.
   public static int skipSpace(String text, int start, int end) {
      boolean stop = false;
      int pos = start;

      while(pos < end) {
         switch(text.charAt(pos)) {
         case '\t':
         case '\n':
         case 11:
         case 12:
         case '\r':
         case ' ':
            ++pos;
            break;
         case '-':
            if (pos + 1 < end && text.charAt(pos + 1) == '-') {
               // A "--" or "//" comment is consumed together with its line end, where CR LF counts
               // as one break. A comment without a line end runs to end.
               pos += 2;

               while(pos < end) {
                  if (text.charAt(pos) == '\n') {
                     ++pos;
                     break;
                  }

                  if (text.charAt(pos) == '\r') {
                     if (pos + 1 < end && text.charAt(pos + 1) == '\n') {
                        pos += 2;
                        break;
                     }

                     ++pos;
                     break;
                  }

                  ++pos;
               }
            } else {
               stop = true;
            }
            break;
         case '/':
            if (pos + 1 < end && text.charAt(pos + 1) == '/') {
               pos += 2;

               while(pos < end) {
                  if (text.charAt(pos) == '\n') {
                     ++pos;
                     break;
                  }

                  if (text.charAt(pos) == '\r') {
                     if (pos + 1 < end && text.charAt(pos + 1) == '\n') {
                        pos += 2;
                        break;
                     }

                     ++pos;
                     break;
                  }

                  ++pos;
               }
            } else if (pos + 1 < end && text.charAt(pos + 1) == '*') {
               pos += 2;

               while(pos < end) {
                  if (pos + 1 < end && text.charAt(pos) == '*' && text.charAt(pos + 1) == '/') {
                     pos += 2;
                     break;
                  }

                  ++pos;
               }
            } else {
               stop = true;
            }
            break;
         default:
            stop = true;
         }

         if (stop) {
            break;
         }
      }

      return pos;
   }

   /**
    * Hashes text in the configured encoding and returns the hash. Only a hash new to knownHashes
    * produces a packet of packetType that carries the hash and the encoded text.
    */
   private byte[] getStringHash(long time, String text, int packetType, HashSet<ByteBuffer> knownHashes, MessageDigest digest, OutputStream out, PacketBuffer buffer) throws IOException {
      byte[] bytes;
      if (this.conf.getLoggingEncoding() == null) {
         bytes = text.getBytes();
      } else {
         bytes = text.getBytes(this.conf.getLoggingEncoding());
      }

      byte[] hash = digest.digest(bytes);
      if (knownHashes.add(ByteBuffer.wrap(hash))) {
         PacketUtil3 packet = new PacketUtil3(this.conf, buffer, packetType);
         packet.appendTime(time);
         packet.appendBinary(hash);
         packet.appendBinary(bytes);
         packet.updateLengthAndCrc();
         out.write(buffer.getBuffer(), 0, buffer.getPos());
      }

      return hash;
   }

   /**
    * Times for which getFirstTimeInDay returns the same value share one HashList. Long keys
    * compare by value, so new Long instances still find the stored entry.
    */
   private HashList getHashList(long time) {
      long dayStart = LogProtocol105WASFP.getFirstTimeInDay(time);
      HashList list = this.hashLists.get(new Long(dayStart));
      if (list == null) {
         list = new HashList();
         this.hashLists.put(new Long(dayStart), list);
      }

      return list;
   }

   /**
    * Drops lists last used more than HASHMAP_EXPIRE_SEC before now or more than 86400 after it.
    * Example: now 10000 gives minAccess 2800, so a list last used at 2000 is removed.
    */
   private void checkExpiredHashMap(long now) {
      long minAccess = now - HASHMAP_EXPIRE_SEC;
      long maxAccess = now + 86400L;
      ArrayList expired = new ArrayList();
      Iterator iterator = this.hashLists.keySet().iterator();

      // Keys are gathered first and removed in a second pass, because removing from hashLists
      // while iterating its keySet would throw ConcurrentModificationException.
      Long key;
      while(iterator.hasNext()) {
         key = (Long)iterator.next();
         HashList list = this.hashLists.get(key);
         if (list.lastAccessTime < minAccess || maxAccess < list.lastAccessTime) {
            expired.add(key);
         }
      }

      iterator = expired.iterator();

      while(iterator.hasNext()) {
         key = (Long)iterator.next();
         this.hashLists.remove(key);
      }

   }

   /**
    * Escapes tab, newline, CR and backslash, so tabs can serve as separators without ambiguity: a
    * value "a<TAB>b" becomes the five chars a\tb.
    */
   static void appendEscapedString(StringBuffer buffer, String text) {
      appendEscapedString(buffer, text, 0, text.length());
   }

   /**
    * Processes length chars starting at offset, so the caller must keep offset + length within
    * text.
    */
   static void appendEscapedString(StringBuffer buffer, String text, int offset, int length) {
      for(int i = 0; i < length; ++i) {
         char ch = text.charAt(offset + i);
         switch(ch) {
         case '\t':
            buffer.append("\\t");
            break;
         case '\n':
            buffer.append("\\n");
            break;
         case '\r':
            buffer.append("\\r");
            break;
         case '\\':
            buffer.append("\\\\");
            break;
         default:
            buffer.append(ch);
         }
      }

   }

   /**
    * Accepts NUL, tab, LF, CR and space. Unlike skipSpace it does not accept vertical tab or form
    * feed.
    */
   static boolean myIsSpace(int ch) {
      switch(ch) {
      case 0:
      case 9:
      case 10:
      case 13:
      case 32:
         return true;
      default:
         return false;
      }
   }

   /**
    * Builds a key from the query hash, the configured service index, server ip and port, the
    * session ip and the session id (fed twice), with zero-byte separators. Nothing is stored and
    * no packet is written.
    */
   public byte[] getStatisticHash(LogProtocol105WASFP.SessionInfo info, AuditLog.Query query, byte[] queryHash) throws IOException {
      MessageDigest digest = null;

      try {
         digest = MessageDigest.getInstance("SHA-1");
      } catch (NoSuchAlgorithmException e) {
         throw new IOException("NoSuchAlgorithmException" + e.getMessage());
      }

      digest.update(queryHash);
      digest.update(PacketUtil3.IntToByte(this.conf.getLogvalueServiceIndex()));
      if (this.conf.getLoggingEncoding() == null) {
         digest.update(this.conf.getLogvalueServerIp().getBytes());
      } else {
         digest.update(this.conf.getLogvalueServerIp().getBytes(this.conf.getLoggingEncoding()));
      }

      digest.update((byte)0);
      digest.update(PacketUtil3.IntToByte(this.conf.getLogvalueServerPort()));
      if (this.conf.getLoggingEncoding() == null) {
         digest.update(info.getIp().getBytes());
         digest.update((byte)0);
         digest.update(info.getId().getBytes());
         digest.update((byte)0);
         digest.update(info.getId().getBytes());
      } else {
         digest.update(info.getIp().getBytes(this.conf.getLoggingEncoding()));
         digest.update((byte)0);
         digest.update(info.getId().getBytes(this.conf.getLoggingEncoding()));
         digest.update((byte)0);
         digest.update(info.getId().getBytes(this.conf.getLoggingEncoding()));
      }

      digest.update((byte)0);
      digest.update((byte)0);
      return digest.digest();
   }

   /**
    * Produces a comma-separated list of service index, 'server ip', port, 'client ip', 'account',
    * 'USER TRACER' and 'query', where the query is cut to 1024 chars.
    */
   public String getStatisticStmt(LogProtocol105WASFP.SessionInfo info, AuditLog.Query query, byte[] queryHash) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(this.conf.getLogvalueServiceIndex());
      buffer.append(',');
      this.addStringParam(buffer, this.conf.getLogvalueServerIp());
      buffer.append(',').append(this.conf.getLogvalueServerPort());
      buffer.append(',');
      this.addStringParam(buffer, info.getIp());
      buffer.append(',');
      this.addStringParam(buffer, this.conf.getLogvalueServerAccount());
      buffer.append(',');
      this.addStringParam(buffer, "USER TRACER");
      buffer.append(',');
      String queryText = query.getQuery();
      if (queryText.length() < 1024) {
         this.addStringParam(buffer, queryText);
      } else {
         this.addStringParam(buffer, queryText.substring(0, 1024));
      }

      return buffer.toString();
   }

   /**
    * Wraps value in single quotes and backslash-escapes ", ' and \, so it's becomes 'it\'s'.
    */
   private void addStringParam(StringBuffer buffer, String value) {
      buffer.append('\'');

      for(int i = 0; i < value.length(); ++i) {
         char ch = value.charAt(i);
         switch(ch) {
         case '"':
         case '\'':
         case '\\':
            buffer.append('\\');
            buffer.append(ch);
            break;
         default:
            buffer.append(ch);
         }
      }

      buffer.append('\'');
   }

   /**
    * Compared against the same time values passed to the public methods, as the minimum gap
    * between expiry sweeps.
    */
   private static final int HASHMAP_EXPIRE_CHECK_TERM = 3600;
   private static final long HASHMAP_EXPIRE_SEC = 7200L;
   /**
    * Shared by every call on this instance.
    */
   private HashMap<Long, HashList> hashLists = new HashMap();
   private long lastExpireCheckTime = 0L;
   private ConfigBase conf;

   /**
    * Holds the hashes already announced for one getHashList key. The outer class reads
    * lastAccessTime directly during expiry.
    */
   class HashList {
      private HashSet<ByteBuffer> userHashs = new HashSet();
      private HashSet<ByteBuffer> queryHashs = new HashSet();
      private HashSet<ByteBuffer> bindHashs = new HashSet();
      private HashSet<ByteBuffer> returnStrHashs = new HashSet();
      /**
       * Caches the hash of the default return text, so it is computed and announced once per list.
       */
      private byte[] returnStrHash = null;
      private long lastAccessTime;

      public HashSet<ByteBuffer> getUserHashs() {
         return this.userHashs;
      }

      public HashSet<ByteBuffer> getQueryHashs() {
         return this.queryHashs;
      }

      public HashSet<ByteBuffer> getBindHashs() {
         return this.bindHashs;
      }

      public HashSet<ByteBuffer> getReturnStrHashs() {
         return this.returnStrHashs;
      }

      public byte[] getReturnStrHash() {
         return this.returnStrHash;
      }

      public void setReturnStrHash(byte[] returnStrHash) {
         this.returnStrHash = returnStrHash;
      }

      public void setLastAccessTime(long lastAccessTime) {
         this.lastAccessTime = lastAccessTime;
      }
   }
}
