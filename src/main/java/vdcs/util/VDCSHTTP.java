/*
 * Client-side HTTP helpers plus a reader for a servlet request body. The request overloads add
 * tParam to the URL with DCS.urlLink and choose GET when the post body is null or empty, otherwise
 * POST. requestGet and requestPost use HttpURLConnection and decode the reply in the charset named
 * by its Content-Type, falling back to utilCommon.CHARSET_ENCODE. requestSocket writes a raw
 * HTTP/1.1 request over utilSocket and returns a report of what was sent and received. Caught
 * failures are logged as warnings through VDCSException.eWarning instead of being thrown.
 */
package vdcs.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import vdcs.util.code.utilString;
import vdcs.util.net.utilSocket;

/**
 * <ul>
 * <li>get: requestGet,request(String),request(String,Tree),request(,,Tree null),request(,,String empty)</li>
 * <li>post: requestPost,request(,,Tree)</li>
 * <li>post: requestPost,request(,,String)</li>
 * <li>socket: requestSocket</li>
 * </ul>
 *
 * 
 */
public class VDCSHTTP {
	public static String request(String url){
		return requestGet(url);
	}	
	public static String request(String url,utilTree tParam){
		return requestGet(DCS.urlLink(url,tParam));
	}	
	public static String request(String url,utilTree tParam,utilTree postTree){
		// A null tree means GET; tParam goes through DCS.urlLink in both branches.
		if(postTree==null)return requestGet(DCS.urlLink(url,tParam));
		return requestPost(DCS.urlLink(url,tParam),postTree);
	}	
	public static String request(String url,utilTree tParam,String postdata){
		if(postdata==null || postdata.equals(""))return requestGet(DCS.urlLink(url,tParam));
		return requestPost(DCS.urlLink(url,tParam),postdata);
	}	
	public static String requestGet(String url){
		String re="";
		HttpURLConnection httpURL=null;
		try{
			// If the URL is malformed or openConnection fails, httpURL is still null in the
			// finally block; the disconnect call then throws, and that exception is caught and
			// logged under the [disconnect] tag.
			httpURL=(HttpURLConnection) new java.net.URL(url).openConnection();
			httpURL.connect();
			String tmpCharset=toContentCharset(httpURL.getContentType());
			if(tmpCharset==null)tmpCharset=utilCommon.CHARSET_ENCODE;
			// An HTTP error status makes getInputStream throw, so the method returns "" rather
			// than the error body.
			re=utilString.toStreamString(httpURL.getInputStream(),tmpCharset);
		}catch(Exception e){
			VDCSException.eWarning(e,"VDCSHTTP.requestGet: "+url);
		} finally {
			try {
				httpURL.disconnect();
			} catch(Exception e) {
				VDCSException.eWarning(e,"VDCSHTTP.requestGet: "+url+" [disconnect]");
			}
		}
		return re;
	}	
	public static String requestPost(String url,utilTree postTree){
		String postdata=utilCode.urlParams(postTree);
		return requestPost(url,postdata,null,null);
	}	
	public static String requestPost(String url,String postdata){
		return requestPost(url,postdata,null,null);
	}	
	public static String requestPost(String url,String postdata,String strMIMEType,String strCharset){
		String re="";
		HttpURLConnection httpURL=null;
		try{
			if(strMIMEType==null)strMIMEType="text/plain";
			// The same charset labels the Content-Type header and encodes the body bytes below, so
			// the two agree.
			if(strCharset==null)strCharset=utilCommon.CHARSET_ENCODE;
			
			httpURL=(HttpURLConnection) new java.net.URL(url).openConnection();
			httpURL.setRequestMethod("POST");
			httpURL.setRequestProperty("Cache-control","no-cache");
			httpURL.setRequestProperty("Content-Type",strMIMEType+"; charset="+strCharset);
			httpURL.setRequestProperty("Connection","Keep-Alive");
			httpURL.setRequestProperty("Accept","*");
			httpURL.setRequestProperty("Accept-Encoding","gzip, deflate");
			httpURL.setRequestProperty("User-Agent",utilCommon.UA_AGENT);
			httpURL.setDoOutput(true);
			// Getting the output stream already opens the connection, so the later connect() has
			// no further effect; closing the writer flushes the encoded body before the reply is
			// read.
			OutputStreamWriter _out=new OutputStreamWriter(httpURL.getOutputStream(),strCharset);
	        _out.write(postdata);
	        _out.close();
			httpURL.connect();
			String tmpCharset=toContentCharset(httpURL.getContentType());
			if(tmpCharset==null)tmpCharset=utilCommon.CHARSET_ENCODE;
			re=utilString.toStreamString(httpURL.getInputStream(),tmpCharset);
		}catch(Exception e){
			VDCSException.eWarning(e,"VDCSHTTP.requestPost: "+url+utilCommon.LF+postdata);
		} finally {
			try {
				httpURL.disconnect();
			} catch(Exception e) {
				VDCSException.eWarning(e,"VDCSHTTP.requestPost: "+url+" [disconnect]");
			}
		}
		return re;
	}
	/**
	 * 模拟http请求，通过socket发送一个http请求,可以通过postdata=[get]实现get方式请求. 
	 * @param url 请求http地址，可以通过DCS.urlLink进行组合
	 * @param postdata 以url参数的形式组合成字符串，或者尝试utilCode.urlParams,如果为[get]则构造get请求。
	 * @return 发送的内容、连接信息及返回的数据
	 */
	public static String requestSocket(String url,String postdata) {
		String re="";
		// tmpIsHttp stays false unless the URL parses and its scheme is exactly "http". In every
		// other case the method returns "".
		String tmpHost="";int tmpPort=-2;String tmpPath="";
		boolean tmpIsHttp=false;
		try {
			java.net.URL tmpURL= new java.net.URL(url);
			String tmpProtocol=tmpURL.getProtocol();
			if(tmpProtocol.equals("http")){
				tmpHost=tmpURL.getHost();
		        tmpPort = tmpURL.getPort();
		        if (tmpPort == -1) tmpPort = 80;
				tmpPath=tmpURL.getFile();
				tmpPath=url;
				tmpIsHttp=true;
			}
		} catch(Exception e) {
			VDCSException.eWarning(e,"VDCSHTTP.requestSocket: "+url+utilCommon.LF+postdata);
		}

		if(tmpIsHttp){
			String tmpMethod="POST";
			// A null postdata throws NullPointerException here. A GET sends no body.
			if(postdata.equals("[get]"))	{
				tmpMethod="GET";
				postdata="";
			}
			String tmpContent="";
			tmpContent=tmpContent+tmpMethod+" "+tmpPath+" HTTP/1.1"+utilCommon.NEWLINE;
			//		<<<<		add header
			tmpContent=tmpContent+"HOST: "+tmpHost+utilCommon.NEWLINE;
			// Accept and User-Agent are sent only for GET; a POST carries just Host,
			// Content-length and Connection.
			if(tmpMethod.equals("GET"))tmpContent=tmpContent+"ACCEPT: */*"+utilCommon.NEWLINE;
			if(tmpMethod.equals("GET")){
				tmpContent=tmpContent+"User-Agent: "+utilCommon.UA_AGENT+utilCommon.NEWLINE;
			}
			// Content-length counts the bytes utilSocket sends (the platform charset).
			if(tmpMethod.equals("POST") || tmpMethod.equals("PUT"))tmpContent=tmpContent+"Content-length: "+postdata.getBytes().length+utilCommon.NEWLINE;
			tmpContent=tmpContent+"Connection: close"+utilCommon.NEWLINE;
			//		>>>>		header
			tmpContent=tmpContent+utilCommon.NEWLINE;//header end.
			// The body is followed by one more NEWLINE, which is sent but not counted in
			// Content-length.
			tmpContent=tmpContent+postdata;
			tmpContent=tmpContent+utilCommon.NEWLINE;
			
			utilSocket socketPost=new utilSocket();
			socketPost.setHost(tmpHost);
			socketPost.setPort(tmpPort);
		    socketPost.doConnect();
		    socketPost.doConnectSend();
		    socketPost.doConnectReceive();
		    // The report stays "load: " unless the send channel opened, in which case it becomes
		    // the full request text; the send flag, address, host, port and received data are
		    // appended after it.
		    re="load: ";
			if(socketPost.isConnectSend()) {
			    re=tmpContent;
			    socketPost.doSendBuffer(tmpContent);
			    boolean issend=socketPost.isSend();
			    if(issend){
			    	re+=" send=yes;";
			    }else{
			    	re+=" send=no;";
			    }
			}
	        // When getAddress returns null the ip field is left empty.
	        re+="ip=" + (socketPost.getAddress()==null ? "" : socketPost.getAddress().getHostAddress()) + ";host=" + tmpHost+ ";port=" + tmpPort;
	        re+=utilCommon.NEWLINE+socketPost.getReceive();
			socketPost.doDestroy();
		}
		return re;
	}
	public static String toContentCharset(String strer){
		String re=null;
		// The charset is everything after "charset=" to the end, e.g. "text/html; charset=UTF-8"
		// gives "UTF-8"; a value lacking it, or starting with it at index 0, gives null and
		// callers use their default.
		if(strer!=null && strer.indexOf("charset=")>0)re=strer.substring(strer.indexOf("charset=")+8);
		return re;
	}
	
	/**
	 * 获取客户端http请求POST方式发送的数据
	 *   一般作为Servlet的一部分处理post过来的数据
	 * @param httpRequest servlet的处理对象
	 * @return String 客户端post近来的数据，按照每行用utilCommon.NEWLINE输出
	 */
	public static String getPostContent(HttpServletRequest httpRequest) {
	    String re="";
	    try {
		    // Lines are rejoined with utilCommon.NEWLINE, so original terminators are replaced and
		    // no trailing separator is added; an empty body yields "", and on IOException the
		    // lines read so far are returned.
		    BufferedReader br=httpRequest.getReader();
			String tmpline=br.readLine();
			if(tmpline!=null)re=tmpline;
			while(tmpline!=null){
				tmpline=br.readLine();
				if(tmpline!=null){
					re+=utilCommon.NEWLINE+tmpline;
				}
			}
		    return re;
	    } catch(IOException e) {
			VDCSException.eWarning(e, "VDCSHTTP.getPostContent");
	    }
		return re;
	}
}
