/*
 * Sends one request built from the four command-line arguments plus a page=1 variable through
 * RequestUtil, then prints the request's URL, which sending has replaced with the signed one, and
 * the HTTP status code.
 */
import com.melnelio.data.entity.JxDataRequest;
import com.melnelio.data.util.RequestUtil;

import java.util.HashMap;

/**
 * 示例，参数：url key secret body
 */
public class Example {

    public static void main(String[] args) {
        JxDataRequest request = new JxDataRequest();
        request.setUrl(args[0]);
        request.setKey(args[1]);
        request.setSecret(args[2]);
        request.setBody(args[3]);
        request.setVariables(new HashMap<>());
        request.getVariables().put("page", "1");
        int code = RequestUtil.sendRequest(request).code();
        System.out.println(request.getUrl() + "\n" + code);
    }
}
