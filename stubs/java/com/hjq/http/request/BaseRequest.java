/* Stand-in for the com.hjq.http (EasyHttp) library (not served by any registry): only the members this app calls. */
package com.hjq.http.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.reflect.TypeToken;
import com.hjq.http.EasyConfig;
import com.hjq.http.config.IRequestApi;
import com.hjq.http.config.IRequestHandler;
import com.hjq.http.config.IRequestInterceptor;
import com.hjq.http.exception.DataException;
import com.hjq.http.exception.HttpException;
import com.hjq.http.lifecycle.ApplicationLifecycle;
import com.hjq.http.listener.OnHttpListener;
import com.hjq.http.model.HttpHeaders;
import com.hjq.http.model.HttpParams;

import java.io.InputStream;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The request pipeline shared by PostRequest and GetRequest: URL = server + api.getApi(), global headers
 * and params, the interceptor, IRequestHandler.requestStart, execution on a worker thread with the
 * EasyConfig client, requestSucceed / requestFail, and the listener's callbacks on the main thread.
 */
public abstract class BaseRequest<R extends BaseRequest<R>> {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "EasyHttp");
        thread.setDaemon(true);
        return thread;
    });

    private final LifecycleOwner lifecycle;
    private IRequestApi api;

    protected BaseRequest(LifecycleOwner lifecycle) {
        // The handler's overrides take a non-null lifecycle: a request without one lives as long as the app.
        this.lifecycle = lifecycle != null ? lifecycle : ApplicationLifecycle.getInstance();
    }

    @SuppressWarnings("unchecked")
    public R api(IRequestApi api) {
        this.api = api;
        return (R) this;
    }

    /** Sets URL, method and body on the builder (the headers are already there). */
    protected abstract void build(Request.Builder builder, String url, IRequestApi api, Map<String, Object> params);

    public <T> void request(OnHttpListener<T> listener) {
        if (api == null) {
            throw new IllegalStateException("api(IRequestApi) must be called before request()");
        }
        final IRequestApi api = this.api;
        final EasyConfig config = EasyConfig.getInstance();
        final IRequestHandler handler = config.getHandler();
        final Handler main = new Handler(Looper.getMainLooper());
        final Type type = resultType(listener.getClass());

        final Call call;
        try {
            HttpParams params = new HttpParams();
            config.getParams().forEach(params::put);
            HttpHeaders headers = new HttpHeaders();
            config.getHeaders().forEach(headers::put);
            IRequestInterceptor interceptor = config.getInterceptor();
            if (interceptor != null) {
                interceptor.interceptArguments(api, params, headers);
            }
            Request.Builder builder = new Request.Builder();
            headers.getHeaders().forEach(builder::addHeader);
            build(builder, config.getServer() + api.getApi(), api, params.getParams());
            Request request = handler.requestStart(lifecycle, api, builder);
            if (config.isLogEnabled()) {
                Log.d("EasyHttp", request.method() + " " + request.url() + " (" + api.getClass().getSimpleName() + ")");
            }
            call = config.getClient().newCall(request);
        } catch (Exception e) {
            main.post(() -> {
                if (isAlive()) {
                    listener.onHttpFail(handler.requestFail(lifecycle, api, e));
                }
            });
            return;
        }

        main.post(() -> {
            if (isAlive()) {
                listener.onStart(call);
            }
        });
        // This stub never cancels the call: it runs to its end even after the bound lifecycle is
        // destroyed, and only the callbacks are dropped (see isAlive). EasyHttp instead cancels
        // requests tied to a lifecycle when that lifecycle is destroyed.
        EXECUTOR.execute(() -> {
            Object result = null;
            Exception error = null;
            Response response = null;
            try {
                response = call.execute();
                result = handler.requestSucceed(lifecycle, api, response, type);
                if (result == null) {
                    error = new DataException("empty result", null);
                }
            } catch (Exception e) {
                error = e;
            } catch (Throwable t) {
                error = new HttpException(t.toString(), t);
            }
            if (response != null && !(result instanceof Response) && !(result instanceof InputStream)) {
                response.close();
            }
            final Object finalResult = result;
            final Exception finalError = error;
            // requestFail runs on the main thread: the app's handler may start an activity from it.
            main.post(() -> {
                if (!isAlive()) {
                    return;
                }
                if (finalError == null) {
                    @SuppressWarnings("unchecked") T value = (T) finalResult;
                    listener.onHttpSuccess(value);
                } else {
                    listener.onHttpFail(handler.requestFail(lifecycle, api, finalError));
                }
                listener.onEnd(call);
            });
        });
    }

    /** Answers for a destroyed screen are dropped. */
    private boolean isAlive() {
        return lifecycle.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED;
    }

    /** The T of OnHttpListener<T> as the listener's class hierarchy binds it (Object if unbound). */
    static Type resultType(Class<?> listenerClass) {
        Type type = find(listenerClass, new HashMap<>());
        return type != null ? type : Object.class;
    }

    private static Type find(Type type, Map<TypeVariable<?>, Type> env) {
        Class<?> raw;
        Map<TypeVariable<?>, Type> own = new HashMap<>();
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            raw = (Class<?>) parameterized.getRawType();
            TypeVariable<?>[] vars = raw.getTypeParameters();
            Type[] args = parameterized.getActualTypeArguments();
            for (int i = 0; i < vars.length; i++) {
                own.put(vars[i], substitute(args[i], env));
            }
        } else if (type instanceof Class) {
            raw = (Class<?>) type;
        } else {
            return null;
        }
        if (raw == OnHttpListener.class) {
            Type bound = own.get(raw.getTypeParameters()[0]);
            return bound != null ? bound : Object.class;
        }
        for (Type parent : raw.getGenericInterfaces()) {
            Type found = find(parent, own);
            if (found != null) {
                return found;
            }
        }
        Type parent = raw.getGenericSuperclass();
        return parent != null ? find(parent, own) : null;
    }

    /** Replaces the type variables bound in env, e.g. HttpData<X> with X -> Bean gives HttpData<Bean>. */
    private static Type substitute(Type type, Map<TypeVariable<?>, Type> env) {
        if (type instanceof TypeVariable) {
            Type bound = env.get(type);
            return bound != null ? bound : type;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Type[] args = parameterized.getActualTypeArguments().clone();
            boolean changed = false;
            for (int i = 0; i < args.length; i++) {
                Type arg = substitute(args[i], env);
                changed |= arg != args[i];
                args[i] = arg;
            }
            return changed ? TypeToken.getParameterized(parameterized.getRawType(), args).getType() : type;
        }
        if (type instanceof GenericArrayType) {
            Type component = ((GenericArrayType) type).getGenericComponentType();
            Type resolved = substitute(component, env);
            return resolved != component ? TypeToken.getArray(resolved).getType() : type;
        }
        return type;
    }
}
