package cn.m4399.operate;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Builds the next request after a redirect. When the first request of a chain is redirected to
 * another host, its URL stays pending: once that host has answered, the first URL is asked again.
 */
public class RedirectHandler {
    private String pendingUrl;

    public HttpRequest createRedirect(HttpRequest request, HttpResponse response, InterceptorChain chain) {
        List<String> location = response.getHeaders().get("Location");
        String target = location == null || location.isEmpty() ? request.url : location.get(0);
        try {
            URL from = new URL(request.url);
            URL to = new URL(from, target);
            if (request.hops == 0 && !from.getHost().equals(to.getHost())) {
                pendingUrl = request.url;
            }
            target = to.toString();
        } catch (MalformedURLException e) {
            CmccLog.error("RedirectHandler", e.getMessage());
        }
        return new HttpRequest(target, request.hops + 1);
    }

    public String getPendingUrl() {
        return pendingUrl;
    }

    public HttpRequest createFollowUp(HttpRequest request, HttpResponse response, InterceptorChain chain) {
        String url = pendingUrl;
        pendingUrl = null;
        return new HttpRequest(url, request.hops + 1);
    }
}
