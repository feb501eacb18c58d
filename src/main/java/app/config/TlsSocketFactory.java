/*
 * Acts as an SSLSocketFactory that wraps the default factory of a TLS SSLContext and limits each
 * SSLSocket it returns to TLSv1.1 and TLSv1.2. The constructor builds the delegate. Each
 * createSocket overload checks its non-null arguments, asks the delegate for a socket and passes
 * the result through enableTls. Cipher-suite queries go straight to the delegate, with an empty
 * array as the fallback.
 */
package app.config;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Set by the constructor; when it is null, every createSocket returns null and the
     * cipher-suite methods return empty arrays instead of throwing.
     */
    public SSLSocketFactory delegate;

    public TlsSocketFactory() {
        // It's not important which protocol is chosen by default.
        SSLContext context = null;

        try {
            context = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source make init use the installed
            // defaults.
            context.init(null, null, null);
            Intrinsics.checkExpressionValueIsNotNull(context, "context");
            this.delegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Passed on unchanged, without a checked-exception declaration
            throw sneakyThrow(e);
        }
    }


    /**
     * Changes only SSLSocket instances; a null or plain socket comes back as is. The list replaces
     * whatever protocols the delegate enabled, and setEnabledProtocols throws
     * IllegalArgumentException if the platform supports neither name.
     */
    private Socket enableTls(Socket socket) {
        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }

    @Nullable
    @Override
    public Socket createSocket() throws IOException {
        // The socket is unconnected, so the protocol limit is in place before any later connect
        // and handshake.
        return this.enableTls(this.delegate != null ? this.delegate.createSocket() : null);
    }

    @Nullable
    @Override
    public Socket createSocket(@NotNull String host, int port) throws IOException, UnknownHostException {
        Intrinsics.checkParameterIsNotNull(host, "host");
        return this.enableTls(this.delegate != null ? this.delegate.createSocket(host, port) : null);
    }

    @Nullable
    @Override
    public Socket createSocket(@NotNull String host, int port, @NotNull InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        Intrinsics.checkParameterIsNotNull(host, "host");
        Intrinsics.checkParameterIsNotNull(localHost, "localHost");
        return this.enableTls(this.delegate != null ? this.delegate.createSocket(host, port, localHost, localPort) : null);
    }

    @Nullable
    @Override
    public Socket createSocket(@NotNull InetAddress host, int port) throws IOException {
        Intrinsics.checkParameterIsNotNull(host, "host");
        return this.enableTls(this.delegate != null ? this.delegate.createSocket(host, port) : null);

    }

    @Nullable
    @Override
    public Socket createSocket(@NotNull InetAddress address, int port, @NotNull  InetAddress localAddress, int localPort) throws IOException {
        Intrinsics.checkParameterIsNotNull(address, "address");
        Intrinsics.checkParameterIsNotNull(localAddress, "localAddress");
        return this.enableTls(this.delegate != null ? this.delegate.createSocket(address, port, localAddress, localPort) : null);
    }

    @Nullable
    @Override
    public Socket createSocket(@NotNull Socket socket, @NotNull String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the one passed in.
        Intrinsics.checkParameterIsNotNull(socket, "s");
        Intrinsics.checkParameterIsNotNull(host, "host");
        return this.enableTls(this.delegate != null ? this.delegate.createSocket(socket, host, port, autoClose) : null);
    }

    @NotNull
    @Override
    public String[] getDefaultCipherSuites() {
        // Returns the delegate's suites unfiltered, even though the protocols are restricted.
        String[] supportedCipherSuites = null;
        if(this.delegate != null){
            supportedCipherSuites = this.delegate.getDefaultCipherSuites();
            if(supportedCipherSuites != null)
                return supportedCipherSuites;
        }
        // An empty array keeps the NotNull contract when the delegate or its result is null.
        return new String[]{};
    }

    @NotNull
    @Override
    public String[] getSupportedCipherSuites() {
        String[] supportedCipherSuites = null;
        if(this.delegate != null){
            supportedCipherSuites = this.delegate.getSupportedCipherSuites();
            if(supportedCipherSuites != null)
                return supportedCipherSuites;
        }
        return new String[]{};
    }

    /**
     * Erasure turns the cast to T into no check, so any Throwable, checked or not, is thrown as
     * is. It never returns, and the RuntimeException return type only lets callers write throw
     * sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
