/*
 * Builds query URLs and sends HTTP requests through HttpURLConnection, returning the response
 * either as a stream or as text. Every verb helper passes its arguments to request, and request
 * passes them to requestIs; requestIs opens the connection, through an HTTP proxy if one is given,
 * and can apply an SSLContext from a supplier. It returns the response stream only for status 200
 * and wraps any other status or error in a PRException. getDefaultSSLContext builds a TLS context
 * that pins server chains to given certificates. uploadMultipartFile builds a multipart/form-data
 * body in memory and posts it.
 */
package shz.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import shz.core.model.UploadInfo;
import shz.core.msg.ClientFailureMsg;
import shz.core.msg.FailureMsg;

/**
 * Http 帮助类
 */
public final class HttpHelp {
    private HttpHelp() {
        throw new IllegalStateException();
    }

    public static String jointUrl(String url, Map<String, ?> params) {
        if (NullHelp.isEmpty(params))
            return url;
        StringBuilder sb = new StringBuilder();
        sb.append(url).append(url.contains("?") ? '&' : '?');
        params.forEach((k, v) -> sb.append(Coder.urlEncode(k)).append('=').append(Coder.urlEncode(String.valueOf(v))).append('&'));
        // Drops the '&' left after the last pair; params is non-empty here, so at least one pair
        // was written.
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * 格式化 url <br>
     * 把链接统一为一个 <code>/</code>
     *
     * @param url 地址
     * @return 格式化后的 url
     */
    public static String formatUrl(String url) {
        int idx = url.indexOf("://");
        return url.substring(0, idx + 3) + url.substring(idx + 3).replaceAll("/{2,}", "/");
    }

    public static InputStream requestIs(String url, Supplier<SSLContext> sslContext, Map<String, String> header,
                                        String method, byte[] body, String proxyHost, int proxyPort,
                                        int connectTimeout, int readTimeout) {
        try {
            URL uri = new URL(url);
            HttpURLConnection conn;
            // A proxy is used only when the host is non-blank and the port is positive; otherwise
            // the connection is direct.
            if (NullHelp.nonBlank(proxyHost) && proxyPort > 0) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
                conn = (HttpURLConnection) uri.openConnection(proxy);
            } else {
                conn = (HttpURLConnection) uri.openConnection();
            }
            // The supplier is called only for HTTPS connections, and a null context leaves the
            // connection's default socket factory in place.
            if ((sslContext != null) && (conn instanceof HttpsURLConnection)) {
                SSLContext ssl = sslContext.get();
                if (ssl != null) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
                }
            }
            if (NullHelp.nonEmpty(header))
                header.forEach(conn::setRequestProperty);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            // setDoOutput must come before getOutputStream, and getOutputStream opens the
            // connection itself, so headers and timeouts are set above it. An empty or null body
            // sends no output at all.
            if (NullHelp.nonEmpty(body)) {
                conn.setDoOutput(true);
                conn.getOutputStream().write(body);
            }
            conn.connect();
            int responseCode = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, is turned into a failure that
            // carries the status code and message.
            if (responseCode != HttpURLConnection.HTTP_OK)
                throw PRException.of(FailureMsg.fail(responseCode, conn.getResponseMessage()));
            // The caller owns this stream and must close it; the connection is not disconnected
            // here.
            return conn.getInputStream();
        } catch (Throwable t) {
            throw PRException.of(t);
        }
    }

    public static InputStream requestIs(String url, Supplier<SSLContext> sslContext, Map<String, String> header,
                                        String method, byte[] body) {
        // Defaults: no proxy, and connect and read timeouts of 10000 ms each.
        return requestIs(url, sslContext, header, method, body, null, 0, 10000, 10000);
    }

    public static InputStream requestIs(String url, Map<String, String> header, String method, byte[] body) {
        return requestIs(url, null, header, method, body);
    }

    public static SSLContext getDefaultSSLContext(Certificate... certificates) {
        try {
            // Passes null key managers and a null SecureRandom to init, so the context presents no
            // client certificate and uses the default randomness source. It returns null if TLS or
            // init is unavailable, and requestIs then keeps the default factory.
            SSLContext context = SSLContext.getInstance("TLS");
            // One trust manager holding every given certificate, as the context consults only the first.
            context.init(null, new SSL509TrustManager[]{new SSL509TrustManager(certificates)}, null);
            return context;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            return null;
        }
    }

    /**
     * Accepts a server chain only if every certificate in it is currently valid and signed by the
     * key of the next one, the last by the key of one of the pinned certificates.
     */
    private static final class SSL509TrustManager implements X509TrustManager {
        /**
         * The pinned certificates whose public keys may sign the last certificate of a server
         * chain.
         */
        private final Certificate[] certificates;

        SSL509TrustManager(Certificate[] certificates) {
            this.certificates = certificates;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Example with chain [leaf, intermediate]: the leaf is verified with the
            // intermediate's key. The intermediate, being last, is then tried against each pinned
            // key until one succeeds.
            for (int i = 0; i < chain.length; i++) {
                X509Certificate cert = chain[i];
                // Expired or not-yet-valid certificates throw a CertificateException here, before
                // any signature is checked.
                cert.checkValidity();
                // Every certificate but the last has exactly one candidate signer: the next
                // certificate in the chain.
                Certificate[] signers = i + 1 < chain.length ? new Certificate[]{chain[i + 1]} : certificates;
                // Holds the last verification error, so if the pinned array is empty the chain
                // fails with this message.
                Exception failure = new SignatureException("No pinned certificate");
                for (Certificate signer : signers) {
                    try {
                        cert.verify(signer.getPublicKey());
                        failure = null;
                        break;
                    } catch (NoSuchAlgorithmException | InvalidKeyException |
                             NoSuchProviderException | SignatureException e) {
                        failure = e;
                    }
                }
                if (failure != null)
                    throw PRException.of(failure);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    public static String request(String url, Supplier<SSLContext> sslContext, Map<String, String> header, String method,
                                 byte[] body, String proxyHost, int proxyPort, int connectTimeout,
                                 int readTimeout, Charset charset) {
        InputStream is = requestIs(url, sslContext, header, method, body, proxyHost, proxyPort, connectTimeout,
                readTimeout);
        // Reads the whole response as text in the given charset.
        return IOHelp.read(IOHelp.getBr(is, charset));
    }

    public static String request(String url, Supplier<SSLContext> sslContext, Map<String, String> header, String method,
                                 byte[] body) {
        // Same defaults as requestIs, with the response decoded as UTF-8.
        return request(url, sslContext, header, method, body, null, 0, 10000, 10000, StandardCharsets.UTF_8);
    }

    public static String request(String url, Map<String, String> header, String method, byte[] body) {
        return request(url, null, header, method, body);
    }

    public static String get(String url, Supplier<SSLContext> sslContext, Map<String, String> header) {
        // A null body means nothing is written, so GET sends headers only; the same holds for
        // HEAD, OPTIONS and DELETE below.
        return request(url, sslContext, header, "GET", null);
    }

    public static String get(String url, Map<String, String> header) {
        return get(url, null, header);
    }

    public static String post(String url, Supplier<SSLContext> sslContext, Map<String, String> header, byte[] body) {
        return request(url, sslContext, header, "POST", body);
    }

    public static String post(String url, Map<String, String> header, byte[] body) {
        return post(url, null, header, body);
    }

    public static String head(String url, Supplier<SSLContext> sslContext, Map<String, String> header) {
        return request(url, sslContext, header, "HEAD", null);
    }

    public static String head(String url, Map<String, String> header) {
        return head(url, null, header);
    }

    public static String options(String url, Supplier<SSLContext> sslContext, Map<String, String> header) {
        return request(url, sslContext, header, "OPTIONS", null);
    }

    public static String options(String url, Map<String, String> header) {
        return options(url, null, header);
    }

    public static String put(String url, Supplier<SSLContext> sslContext, Map<String, String> header, byte[] body) {
        return request(url, sslContext, header, "PUT", body);
    }

    public static String put(String url, Map<String, String> header, byte[] body) {
        return put(url, null, header, body);
    }

    public static String delete(String url, Supplier<SSLContext> sslContext, Map<String, String> header) {
        return request(url, sslContext, header, "DELETE", null);
    }

    public static String delete(String url, Map<String, String> header) {
        return delete(url, null, header);
    }

    public static String trace(String url, Supplier<SSLContext> sslContext, Map<String, String> header, byte[] body) {
        // TRACE is the one body-less verb here that still forwards a body.
        return request(url, sslContext, header, "TRACE", body);
    }

    public static String trace(String url, Map<String, String> header, byte[] body) {
        return trace(url, null, header, body);
    }

    public static String uploadMultipartFile(String url, List<UploadInfo> dataset, Supplier<SSLContext> sslContext,
                                             Map<String, String> header) {
        // Fails with a client failure when the dataset is empty.
        ClientFailureMsg.requireNonEmpty(dataset, "上传数据为空");
        // A fresh random boundary is used on each call and is named in Content-Type below.
        String boundary = Help.uuid();
        // Sized for the four fixed headers plus the caller's headers.
        Map<String, String> headers = ToMap.get(NullHelp.isEmpty(header) ? 4 : (4 + header.size()))
                .put("Accept", "*/*")
                .put("Transfer-Encoding", "gzip,deflate,binary")
                .put("Connection", "keep-alive")
                .put("Content-Type", "multipart/form-data; boundary=" + boundary)
                .build();
        if (NullHelp.nonEmpty(header)) {
            header.forEach((k, v) -> {
                // Caller headers with these names, in any case, are ignored, so the multipart
                // Content-Type and its boundary cannot be replaced.
                if (k.equalsIgnoreCase("Accept") || k.equalsIgnoreCase("Transfer-Encoding") ||
                        k.equalsIgnoreCase("Connection") || k.equalsIgnoreCase("Content-Type")) {
                    return;
                }
                headers.put(k, v);
            });
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            for (UploadInfo info : dataset) {
                // Entries without bytes produce no part at all. If every entry is empty, the body
                // stays empty and the POST goes out without output.
                if (NullHelp.isEmpty(info.getBytes())) continue;
                // Each part is a delimiter line, a disposition line, a content-type line, a blank
                // line, then the raw bytes followed by CRLF.
                baos.write(("--" + boundary + "\r\n").getBytes());
                baos.write(("Content-Disposition: form-data; name=\"" + info.getName() + "\"; filename=\"" +
                        info.getFilename() + "\"\r\n").getBytes());
                baos.write(("Content-Type: application/octet-stream; charset=" + info.getCharset().name() + "\r\n").getBytes());
                baos.write("\r\n".getBytes());
                baos.write(info.getBytes());
                baos.write("\r\n".getBytes());
            }
            // the closing delimiter ends the whole body, after the last part
            if (baos.size() > 0) baos.write(("--" + boundary + "--\r\n").getBytes());
        } catch (IOException e) {
            throw PRException.of(e);
        }
        return post(url, sslContext, headers, baos.toByteArray());
    }

    public static String uploadMultipartFile(String url, List<UploadInfo> dataset, Map<String, String> header) {
        // Variant with no SSL context.
        return uploadMultipartFile(url, dataset, null, header);
    }

    public static String uploadMultipartFile(String url, List<UploadInfo> dataset) {
        // Variant with no extra headers.
        return uploadMultipartFile(url, dataset, null);
    }
}
