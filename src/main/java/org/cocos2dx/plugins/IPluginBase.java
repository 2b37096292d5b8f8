/*
 * Plugins are named by getPluginId and called by method name through reflection, so scripts can
 * reach any public plugin method.
 */
package org.cocos2dx.plugins;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

public interface IPluginBase {

	String getPluginId();

	default Object callMethod(String name, Object... args) {
		try {
			Method m = findMethod(getClass(), name, args);
			return m == null ? null : m.invoke(this, args);
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// the public method of cls named name whose parameters take args, boxed ones fitting primitives
	static Method findMethod(Class<?> cls, String name, Object... args) {
		for(Method m : cls.getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if(!m.getName().equals(name) || types.length != args.length) {
				continue;
			}
			boolean fits = true;
			for(int n = 0; n < types.length; n++) {
				// A null argument fits any non-primitive parameter. Any other argument must be an
				// instance of the parameter's boxed type, so an Integer fits an int.
				fits &= args[n] == null ? !types[n].isPrimitive()
						: MethodType.methodType(types[n]).wrap().returnType().isInstance(args[n]);
			}
			// The first fit in getMethods order wins, and that order is unspecified when two
			// overloads both fit.
			if(fits) {
				return m;
			}
		}
		return null;
	}
}
