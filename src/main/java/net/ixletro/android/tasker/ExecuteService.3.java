package net.ixletro.android.tasker;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
    private static Object lock = new Object();
    private static volatile Bitmap cachedBitmap = null;
    private static volatile boolean cachedFlag = false;
    private static Pattern cachedPattern = null;

    SharedPreferences prefs;
    Boolean timeToLeave = false;

    private int sendHttpRequest(String method,
                                String url,
                                String basicAuth, 
                                String cookie,
                                boolean fromFile,
                                int timeoutMS, 
                                String contType, 
                                String uAgent,
                                String data,
                                File savefile,
                                Bundle extras,
                                boolean skipCertCheck,
                                boolean skipHostNameCheck,
                                boolean fConsole) {
        HttpURLConnection conn = null;
        int ret = -1;
        boolean contTypeSpec = !TextUtils.isEmpty(contType);
        File postFileFile = null;
        SSLSocketFactory original = null;

        Variables.setBuiltin(this, 41, "");
        Variables.setBuiltin(this, 40, "-1");
        Variables.clearLocalArray(this, "%header", extras);
        
        try {
            boolean https = url.startsWith("https://");
            URL u = new URL(url);

            if(https && skipCertCheck)
                original = ExecuteService.this.trustAllHosts();
            
            conn = (HttpURLConnection) u.openConnection();

            if(https && skipHostNameCheck) {
                // accept any host name for this connection
                final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                    public  boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                };
                HttpsURLConnection httpsConn = (HttpsURLConnection)conn;
                httpsConn.setHostnameVerifier(hostnameVerifier);
            }

            boolean outputTextData = true;

            if (!TextUtils.isEmpty(contType)) {
                outputTextData = contType.startsWith("text/");

                if (method.equals("POST"))
                    conn.setRequestProperty("Content-Type", contType);

                contTypeSpec = true;
            }

            else
                contTypeSpec = false;

            if(!TextUtils.isEmpty(cookie)) 
                conn.setRequestProperty("Cookie", cookie);

            conn.setRequestProperty("User-Agent", uAgent.length() == 0 ? Utils.getUserAgent(true) : uAgent);

            conn.setRequestMethod(method);

            if (data != null) 
                conn.setRequestProperty("Connection", "close");
        
            if(!TextUtils.isEmpty(basicAuth))
                conn.setRequestProperty("Authorization","Basic "+ Base64Helper.encode(basicAuth));

            long postLen = 0;

            Logger.debug("E", "body isfile: " + fromFile + " cont: " + data);
            
            if (data != null) {
                if(fromFile) {
                    postFileFile = new File(data);
                    postLen = postFileFile.length();                    
                }

                else
                    postLen = data.getBytes().length;
                
                Logger.debug("E", "set content-length: " + postLen);
                conn.setRequestProperty("Content-Length", String.valueOf(postLen));                
                conn.setFixedLengthStreamingMode((int)postLen);
            }            
            
            conn.setDoOutput(data != null);
            conn.setDoInput(true);

            conn.setReadTimeout(timeoutMS);
            conn.setConnectTimeout(timeoutMS);

            if (data != null) {
                
                if (fromFile) { // copy
                    Logger.debug("E", "write postBody file");
                    OutputStream out = null;
                    BufferedInputStream in = null;

                    try {
                        out = conn.getOutputStream();
                        in = new BufferedInputStream(new FileInputStream(postFileFile));

                        byte[] buf = new byte[8192];

                        int len = 0;
                        
                        while ((len = in.read(buf)) > 0)
                            out.write(buf, 0 , len);

                        out.flush();
                        out.close();
                    }
                    finally {
                        if (in != null) 
                            Utils.closeQuietly(in);
                    }
                }
                else {
                    Logger.debug("E", "write postBody string");
                    final OutputStreamWriter out  = new OutputStreamWriter(conn.getOutputStream());
                    out.write(data);
                    out.flush();
                    out.close();
                }
                
                Logger.debug("E", "done post body");
            }

            int responseCode = conn.getResponseCode();

            Variables.setBuiltin(this, 40, String.valueOf(responseCode));

            boolean success = responseCode >= 200 && responseCode <= 299;
            
            boolean clientError = responseCode >= 400 && responseCode <= 499;
            boolean serverError = responseCode >= 500 && responseCode <= 599;            
            
            StringBuilder sb = new StringBuilder();
            int contLen = -1;
                        
            if (success || clientError || serverError) {

                final String serversContentType = conn.getContentType();

                if (!contTypeSpec) {
                    Logger.debug("E", "user didn't specify content type, server said " + serversContentType);
                    if (serversContentType != null && serversContentType.startsWith("text/"))
                        outputTextData = true;
                }

                if (outputTextData || clientError || serverError) { 
                    // null savefile possible, check below
                    BufferedReader br = null;
                    BufferedWriter writer = null;

                    final int hfSz = prefs.getInt("hfSz",256000); // 256KB
		    
                    try {
                        br = new BufferedReader(
                                new InputStreamReader(conn.getInputStream(),
                                                      Utils.getCharset(serversContentType)));
                        
                        if (savefile != null)
			    writer = new BufferedWriter(new FileWriter(savefile, false), 8192);

                        String line;
                        
                        while (!timeToLeave) {
			    if ((line = br.readLine()) == null)
                                break;
			    
                            if (writer != null) {
                                writer.write(line);
                                writer.write("\n");
                            }

                            if (sb.length() < hfSz) 
                                sb.append(line).append('\n');
                        }
                    }

                    catch(OutOfMemoryError e) {
                        Logger.warn("E", fConsole, "sendHTTPReq:" + e.getMessage());
                    }

		    finally {
			Utils.closeQuietly(br);
			Utils.closeQuietly(writer);
		    }		    
                    
                    contLen = sb.length();
                }

                else // binary download straight to file
                    if (savefile != null) {
                        DataInputStream is = null;
                        FileOutputStream fos = null;

                        try {
                            is = new DataInputStream(conn.getInputStream());
                                
                            fos = new FileOutputStream(savefile);

                            int size = 0;
                            byte[] buffer = new byte[8192];

                            while(!timeToLeave) {
                                size = is.read(buffer);

                                if (size <= 0)
				    break;
				
                                fos.write(buffer, 0, size);
                                contLen += size;
                            }

                            if (contLen != -1)
                                contLen--;
                        }
		    
                        finally {
                            Utils.closeQuietly(is);
                            if (fos != null) {
                                fos.flush();
                                fos.close();
                            }
                        }
                    }
            }                

            if (!timeToLeave) {
                if (sb.length() > 0) {
                    String val = sb.toString();

                    // get rid of trailing newline
                    Variables.setBuiltin(this, 41, val.endsWith("\n") ? val.substring(0, val.length() - 1) : val);
                }

                else                
                    Variables.clearBuiltin(this, 41);

                int connLen = conn.getContentLength();

                Variables.setBuiltin(this, 42, String.valueOf(connLen != -1 ? connLen : contLen));
            }

            final Map headers = conn.getHeaderFields();
            
            if (headers != null) {
                for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
                    final Map.Entry header = (Map.Entry)it.next();
			
                    final String key = header.getKey() != null ? (String)header.getKey() : "Status";
                    final List<String> val = (List<String>)header.getValue();

                    if (val != null) {
                        for (Iterator<String> valit = val.iterator(); valit.hasNext();) {
                            Variables.appendToLocalArray(this, "%header", Integer.MAX_VALUE, key + ": " + valit.next(), true, extras);
                        }
                    }
                }
            }       
        }

        catch(NumberFormatException e) {
            Logger.debug("E", fConsole, "nfe, using a proxy ? " + e.toString());
            ret = -3;
        }

        catch(UnknownHostException e) {
            logResource(fConsole, 178, new Object[] { url });
            ret = -3;
        }

        catch(MalformedURLException e) {
            logResource(fConsole, 1922, new Object[] { url });            
            ret = -3;
        }

        catch(SocketException e) {
            logResource(fConsole, 1788, new Object[] { url, e.getMessage() });
            ret = -3;
        }

        catch(ProtocolException e) {
            logResource(fConsole, 1702, new Object[] { url, e.toString() });
            ret = -3;
        }

        catch(IOException ioe) {
            logResource(fConsole, 106, new Object[] { url, ioe.toString() });
            ret = -3;
        }             

        finally {
            if (conn != null)
                conn.disconnect();

            if (original != null) 
                HttpsURLConnection.setDefaultSSLSocketFactory(original);
        }

        return ret;
    }

    private int listDirectory(String taskName, String dir, String matchText, boolean caseSens, boolean regex, String varName, StringBuilder logText, Bundle extras) {
        int result;

        File d = getFile(dir, taskName, regex == false, false, true);
        
        Variables.clearLocalArray(this, varName, extras);            
            
        if (d != null && varName != null) {

            String[] list = null;
            boolean searching = !TextUtils.isEmpty(matchText);
            
            if (regex) {
                List<String> shellLines = new ArrayList<String>();
                ArrayList<String> error = new ArrayList<String>();

                int r = ShellUtils.execSynchronousShellCommand(true, 10000L,                                                        
                                                        new String[] { "ls " + shellQuote(d.toString()) },
                                                        shellLines, error);
                
                if (r == 0) {

                    List<String> files = new ArrayList<String>();
                    
                    for (String f : shellLines) {
                        if (f.length() > 0 && matchesFileFilter(f, caseSens, searching, matchText))
                            files.add(f);
                    }

                    list = files.size() > 0 ? Utils.toStringArray(files) : null;
                    result = -1;
                }

                else {
                    Logger.error("E", taskName + ": " + d + ": code " + r + " " + Utils.join(error, '\n'));                    
                    result = -3;
                }
            }

            else {
                list = d.list(new DirListFilter(this, caseSens, searching, matchText));
                result = -1;
            }

            if (list != null) {

                Utils.sortStrings(list);
                
                int fi = 1;

                String path = d.toString() + File.separator;
                
                for (String f : list) {
                    if (varName.length() > 0)                        
                        runTaskEvent(varName + String.valueOf(fi++),        
                                     path + f, extras, taskName);
                    
                    else
                        if (logText != null) {
                            if (logText.length() > 0)
                                logText.append('\n');
                            
                            logText.append(path).append(f);
                        }                            
                }
            }
        }

        else
            result = -3;

        return result;
    }

    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private int setAirplaneRadios(String taskName, Action inputData) {
        int result = -3;

        final ContentResolver resolver = getContentResolver();
        ArrayList<String> list = new ArrayList<String>();
        
        if (isSlotActive(inputData, 0))
            list.add("bluetooth");
        if (isSlotActive(inputData, 2))
            list.add("nfc");
        if (isSlotActive(inputData, 3))
            list.add("wifi");
        if (isSlotActive(inputData, 4))
            list.add("wimax");
        if (isSlotActive(inputData, 1))
            list.add("cell");

        final String radios = Utils.join(list, ',');

        final String current = android.provider.Settings.System.getString(resolver, "airplane_mode_radios");

        Logger.debug("E", taskName + ": " + current + " -> " + radios);

        if (current == null || !current.equals(radios)) {
            if (!android.provider.Settings.System.putString(resolver, "airplane_mode_radios", radios))
                Logger.warn("E", taskName + ": failed to apply setting: " + radios);

            else
                result = -1;
        }

        else
            result = -1;

        return result;
    }

    private int showLockOverlay(String taskName, Action inputData, int orientMode, Bundle extras) {
        int result = -3;

        final String code = inputData.getStrArg(1).getValue();

        if (code.length() == 0)
            Logger.error("E", taskName + ": empty code");

        else
            if (isRunning(code))
                result = -5;

            else
                if (TextUtils.isDigitsOnly(code)) {
                    String sceneName = evalArg(inputData, 6, extras);

                    if(TextUtils.isEmpty(sceneName))
                        sceneName = "Lock";

                    DataSet data = DataHolder.getData(this);
                    Scene sd;

                    // use the named scene if it exists, else a default lock scene
                    if (data.hasScene(sceneName))
                        sd = data.getScene(sceneName);
                    else
                        sd = SceneFactory.createLockScene(this);

                    sd.setTag(ActionUtils.getArgTag(inputData.getCode(), 6));

                    if (SceneManager.canShow(this, sd)) {
                        ActionUtils.applySceneArgs(this, DataHolder.getData(this), sd, inputData, 6, extras);

                        sd.setVariable("%bpar", code);
                        sd.setOrientation(orientMode);
                        sd.init();

                        SceneManager.show(this,
                                          sd.getName(),
                                          inputData.getBoolArg(4).getValue() ?
                                          DisplayType.OverlayBlockingFullDisplay :
                                          DisplayType.OverlayBlocking,
                                          100, 100);

                        addToTracking(ActionUtils.currentEntry());

                        result = -1;
                    }

                    else
                        result = -3;
                }

                else
                    Logger.error("E", inputData.getName() + ": not showing, code has non-numerics");

        return result;
    }
}
