// Stand-in for NeoForge's FML mixin loading: the class loader that hands each class of the mod and the host to the Mixin transformer as it loads.
package dev.sporeai.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Classes found in a class folder (the mod, the stand-ins, the tests) are defined here, after the Mixin transformer;
 * the JDK and the jars (Mixin, ASM, logging and the other libraries) stay with the parent.
 * The launcher starts in a child of this kind; the tests make it the system class loader
 * ({@code -Djava.system.class.loader}), so that they and the mod share one copy of each class.
 */
public final class MixinClassLoader extends ClassLoader {
    private static MixinClassLoader child;

    public MixinClassLoader(ClassLoader parent) {
        super("spore_ai", parent);
    }

    /** Runs {@link Launcher#run} inside a transforming loader (one per JVM, since Mixin boots once). */
    static void runInside(Path runDir, BufferedReader in, PrintStream out) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try {
            ClassLoader loader = loader();
            thread.setContextClassLoader(loader);
            Class.forName(Launcher.class.getName(), true, loader)
                    .getMethod("run", Path.class, BufferedReader.class, PrintStream.class).invoke(null, runDir, in, out);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private static synchronized ClassLoader loader() {
        if (MixinHost.loader != null) return MixinHost.loader;
        if (child == null) child = new MixinClassLoader(Launcher.class.getClassLoader());
        return child;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                String file = name.replace('.', '/') + ".class";
                URL url = name.startsWith("dev.sporeai.host.Mixin") ? null : getParent().getResource(file);
                if (url == null || !url.getProtocol().equals("file")) return super.loadClass(name, resolve);
                type = define(name, url, file);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    private Class<?> define(String name, URL url, String file) {
        try (InputStream in = url.openStream()) {
            byte[] bytes = in.readAllBytes();
            IMixinTransformer transformer = MixinHost.transformer(this);
            if (transformer != null) bytes = transformer.transformClassBytes(name, name, bytes);
            String path = url.toString();
            URL folder = new URL(path.substring(0, path.length() - file.length()));
            return defineClass(name, bytes, 0, bytes.length, new ProtectionDomain(new CodeSource(folder, (Certificate[]) null), null));
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
