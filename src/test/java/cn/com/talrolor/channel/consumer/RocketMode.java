package cn.com.talrolor.channel.consumer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's classes as the rocket start loads them: src/main/rocket first on the class path, so
 * SystemMessage reads the rocket settings (mq_type=rocket, name_server). A class loader of their own
 * keeps them apart from this JVM's classes, which hold the main (redis mode) settings.
 */
public class RocketMode {
	private static final ClassLoader LOADER = loader();

	private static ClassLoader loader() {
		try {
			List<URL> urls = new ArrayList<URL>();
			urls.add(new File("src/main/rocket").toURI().toURL());
			for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
				urls.add(new File(path).toURI().toURL());
			}
			return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Class<?> load(String cls) throws Exception {
		return Class.forName(cls, true, LOADER);
	}

	/** new cls(args), for constructors taking only String arguments. */
	public static Object create(String cls, String... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		return load(cls).getConstructor(types).newInstance((Object[]) args);
	}

	/** target.method(args), or the static method when target is a class name; looked up by name and argument count. */
	public static Object call(Object target, String method, Object... args) throws Exception {
		Class<?> cls = target instanceof String ? load((String) target) : target.getClass();
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				return m.invoke(target instanceof String ? null : target, args);
			}
		}
		throw new NoSuchMethodException(cls.getName() + "." + method);
	}
}
