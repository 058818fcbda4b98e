package app.wifi.smartconnect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Screen-side listeners of SmartConnectManager for the tests: they record each call by name. */
final class SdkTestViews {
    final List<String> calls = new CopyOnWriteArrayList<String>();

    private final InvocationHandler recorder = new InvocationHandler() {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            StringBuilder call = new StringBuilder(method.getName());
            if (args != null) {
                for (Object arg : args) {
                    call.append(' ').append(arg);
                }
            }
            calls.add(call.toString());
            return null;
        }
    };

    final SmartConnectManager.ConnectionUi ui = proxy(SmartConnectManager.ConnectionUi.class);
    final SmartConnectManager.NetworkIpassInterface screen = proxy(SmartConnectManager.NetworkIpassInterface.class);

    private <T> T proxy(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, recorder));
    }

    static List<String> ssids(List<NetworkItem> items) {
        List<String> names = new ArrayList<String>();
        for (NetworkItem item : items) {
            names.add(item.getNetwork().getSsid());
        }
        return names;
    }
}
