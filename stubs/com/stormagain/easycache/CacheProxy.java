// Stand-in for EasyCache's com.stormagain.easycache.CacheProxy: implements a cache interface over
// the application's SharedPreferences (one file per interface, named after it), values kept as
// Gson JSON. A method "cacheX(value)" stores the value under "X", "loadX()" reads it back as the
// method's return type (null when absent), "removeX()" removes it, "clear()" empties the file.
package com.stormagain.easycache;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CacheProxy {
    private final Gson mGson = new Gson();

    @SuppressWarnings("unchecked")
    public <T> T create(final Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if (method.getDeclaringClass() == Object.class) {
                    if ("equals".equals(name)) {
                        return proxy == args[0];
                    } else if ("hashCode".equals(name)) {
                        return System.identityHashCode(proxy);
                    }
                    return type.getName() + " cache";
                }
                SharedPreferences prefs = preferences(type);
                if (name.startsWith("cache") && args != null && args.length == 1) {
                    prefs.edit().putString(name.substring(5), mGson.toJson(args[0])).commit();
                    return null;
                } else if (name.startsWith("load") && (args == null || args.length == 0)) {
                    String json = prefs.getString(name.substring(4), null);
                    return json == null ? null : mGson.fromJson(json, method.getGenericReturnType());
                } else if (name.startsWith("remove") && (args == null || args.length == 0)) {
                    prefs.edit().remove(name.substring(6)).commit();
                    return null;
                } else if ("clear".equals(name) && (args == null || args.length == 0)) {
                    prefs.edit().clear().commit();
                    return null;
                }
                throw new UnsupportedOperationException("EasyCache: no cache operation for " + method);
            }
        });
    }

    private static SharedPreferences preferences(Class<?> type) {
        return application().getSharedPreferences("easycache_" + type.getSimpleName(), Context.MODE_PRIVATE);
    }

    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("EasyCache: no application context", e);
        }
    }
}
