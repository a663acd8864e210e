/*
 * Opens URL connections, with or without an explicit proxy, and configures each before returning
 * it: a User-Agent header from the http.agent system property when that is set and non-empty, then
 * the globally installed ConnectionConfigurer if there is one. Configuration is applied before the
 * connection is used, so openStream's getInputStream connects with these settings.
 */
package dortanix.general.networking;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public class URLUtilJW{
    private static volatile ConnectionConfigurer connectionConfigurer;

    /**
     * Installs the configurer that runs on every later connection; null removes it.
     */
    public static void setConnectionConfigurer(ConnectionConfigurer configurer){
        connectionConfigurer=configurer;
    }

    public static InputStream openStream(URL url) throws IOException{
        return getURLConnection(url).getInputStream();
    }

    public static URLConnection getURLConnection(URL url) throws IOException{
        URLConnection conn=url.openConnection();
        return configureConnection(url, conn);
    }

    /**
     * Opens a connection through the given proxy.
     */
    public static URLConnection getURLConnection(URL url, Proxy proxy) throws IOException{
        URLConnection conn=url.openConnection(proxy);
        return configureConnection(url, conn);
    }

    private static URLConnection configureConnection(URL url, URLConnection conn){
        String agent=System.getProperty("http.agent");
        if(agent!=null&&!agent.isEmpty()){
            conn.setRequestProperty("User-Agent", agent);
        }
        /* Performs any additional configuration */
        ConnectionConfigurer configurer=URLUtilJW.connectionConfigurer;
        // The volatile field is read once into a local, so a concurrent
        // setConnectionConfigurer(null) cannot clear it between this check and the call.
        if(configurer!=null){
            configurer.configure(url, conn);
        }
        return conn;
    }

    @FunctionalInterface
    public static interface ConnectionConfigurer{
        /**
         * Configures,checks, or otherwise manipulates the connection.
         */
        public void configure(URL orig, URLConnection conn);
    }
}
