/*
 * Wraps a client TCP socket and tracks its state in separate flags for connected, receiver opened,
 * sender opened and last send. Callers set host and port, call doConnect, then doConnectReceive
 * and/or doConnectSend before doSendBuffer or getReceive. Each of those later steps quietly does
 * nothing unless the matching flag is set. Failures are swallowed rather than thrown, so callers
 * must read isConnect, isConnectReceive, isConnectSend, isSend or getSendStatus to learn the
 * outcome. doDisconnect closes everything and clears the connection flags, so the same object can
 * connect again.
 */
package vdcs.util.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import vdcs.util.code.utilString;

public class utilSocket {

	/**
	 * Send status codes: -1 means no send attempted or the send was skipped, 1 means the write
	 * started but did not finish, and 0 means the bytes were written and flushed.
	 */
	public static int SEND_STATUS_DEFAULT = -1;
	public static int SEND_STATUS_LOAD = 1;
	public static int SEND_STATUS_SUCCEED = 0;

	protected Socket _socket;
	protected InputStream _in;
	protected OutputStream _out;
	protected BufferedInputStream _receiver;
	protected BufferedOutputStream _sender;
	protected boolean _isConnect = false;
	protected boolean _isConnectReceive = false;
	protected boolean _isConnectSend = false;
	protected boolean _isSend = false;
	protected int _SendStatus = SEND_STATUS_DEFAULT; 
	protected InetAddress _var_address = null;
	protected String _var_host = "";
	protected int _var_port = -2;
	
	//-- public
	public void destroy() {
		doDestroy();
	}
	public void doDestroy() {
		doDisconnect();
	}
	public InetAddress getAddress() {
		return _var_address;
	}
	public void setHost(String host) {
		_var_host = host;
	}
	public String getHost() {
		return _var_host;
	}
	public void setPort(int port) {
		_var_port = port;
	}
	public int getPort() {
		return _var_port;
	}
	public boolean isConnect() {
		return _isConnect;
	}
	public boolean isConnectReceive() {
		return _isConnectReceive;
	}
	public boolean isConnectSend() {
		return _isConnectSend;
	}
	public boolean isSend() {
		return _isSend;
	}
	public int getSendStatus() {
		return _SendStatus;
	}
	//-- 接続
	public void doConnect() {
		try {
			// Both name resolution and socket creation throw IOException subtypes, so any failure
			// leaves _isConnect false and the socket unchanged.
			_var_address = InetAddress.getByName(_var_host);
			_socket = new Socket(_var_address, _var_port);
			_isConnect = true;
		} catch (IOException e) {
		}
	}
	//-- 接続レシーバー
	public void doConnectReceive() {
		// The guard stops a second call from wrapping the stream again; without a prior successful
		// doConnect nothing happens.
		if (!_isConnectReceive) {
			if (_isConnect) {
				try {
					_in = _socket.getInputStream();
					_receiver = new BufferedInputStream(_in);
					_isConnectReceive = true;
				} catch (IOException e) {
				}
			}
		}
	}
	//-- 接続センダー
	public void doConnectSend() {
		if (!_isConnectSend) {
			if (_isConnect) {
				try {
					_out = _socket.getOutputStream();
					_sender = new BufferedOutputStream(_out);
					_isConnectSend = true;
				} catch (IOException e) {
				}
			}
		}
	}
	//-- 切断
	public void doDisconnect() {
		if (_isConnect) {
			try {
				// Buffered wrappers close before the raw streams. The flags are reset below, so a
				// later connect opens new streams.
				if (_isConnectSend) {
					_sender.close();
					_out.close();
				}
				if (_isConnectReceive) {
					_receiver.close();
					_in.close();
				}
				_socket.close();
			} catch (IOException e) {
			}
			_isConnect = _isConnectSend = _isConnectReceive = false;
		}
	}
	//-- 送信送る
	public void doSendBuffer(String text) {
		// Both results are reset first, so a skipped send (not connected, or null text) reads as
		// not sent with status -1.
		_isSend = false;
		_SendStatus = SEND_STATUS_DEFAULT;
		if (_isConnectSend) {
			if (text != null) {
				_SendStatus = SEND_STATUS_LOAD;
				byte[] buff = null;

			        try {
					// getBytes uses the platform default charset, so the bytes on the wire depend
					// on the JVM's settings.
					buff = text.getBytes();
				        _sender.write(buff, 0, buff.length);
				        _sender.flush();
						_isSend = true;
						// These are reached only after flush succeeds; if write or flush throws,
						// the status stays at 1 and isSend stays false.
						_SendStatus = SEND_STATUS_SUCCEED;
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
	}	
	//-- 受信受け
	public String getReceive() {
		String re = "";
		if (_isConnectReceive) {
			try {
				// Any failure while reading is caught, so the result is "" when the receiver is
				// not open or the read fails.
				re += utilString.toBufferString(_receiver);
			} catch (Exception e) {
				e.toString();
			}
		}
		return re;
	}

}
