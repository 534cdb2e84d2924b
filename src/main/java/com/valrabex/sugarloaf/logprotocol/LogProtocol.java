package com.valrabex.sugarloaf.logprotocol;

import com.valrabex.sugarloaf.AuditLog;
import com.valrabex.sugarloaf.PacketBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * ログサーバプロトコルインターフェース
 */
public interface LogProtocol {
	/**
	 * プロトコルを交渉する。
	 * @param socket  ログサーバ通信用ソケット
	 */
	public void negotiate(Socket socket) throws IOException;

	/**
	 * ログインログを送信する。
	 * @param login ログイン情報
	 * @param os    ログサーバ出力ストリーム
	 * @param pb	パケットバッファ
	 */
	public void sendLogin(AuditLog.Login login, OutputStream os, PacketBuffer pb) throws IOException;

	/**
	 * ログアウトログを送信する。
	 * @param logout    ログアウト情報
	 * @param os    ログサーバ出力ストリーム
	 * @param pb	パケットバッファ
	 */
	public void sendLogout(AuditLog.Logout logout, OutputStream os, PacketBuffer pb) throws IOException;

	/**
	 * クエリログを送信する。
	 * @param query クエリ情報
	 * @param os    ログサーバ出力ストリーム
	 * @param pb	パケットバッファ
	 */
	public void sendQuery(AuditLog.Query query, OutputStream os, PacketBuffer pb) throws IOException;

	/**
	 * パケットサイズを取得する。
	 * @return	パケットサイズ
	 */
	public int getPacketSize();
}
