package be.quanovik.homecontrol.upgrade.api.web;

import android.content.Context;

import be.quanovik.homecontrol.utils.ImproveSupport;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class DebugCommandHandler implements HttpRequestHandler {

    private Context mContext;

    private final static String PARAM = "enable";

    public DebugCommandHandler(Context context){
        mContext = context;
    }


    @Override
    public void handle(HttpRequest request, HttpResponse response,
                       HttpContext context) throws HttpException, IOException {
        final int enable = getEnabled(request);

        ImproveSupport.enableAdbNetwork(mContext, enable == 1);

        EntityTemplate body = new EntityTemplate(new ContentProducer() {
            @Override
            public void writeTo(final OutputStream outstream) throws IOException {
                OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
                writer.write((enable == 1)?"enbabled":"disabled");
                writer.flush();
            }
        });
        response.setEntity(body);
    }

    private int getEnabled (HttpRequest request) {
        int result = 0;
        List<NameValuePair> params = null;
        try {
            URI uri = new URI(request.getRequestLine().getUri());
            params = URLEncodedUtils.parse(uri, "UTF-8");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (params != null) {
            for (NameValuePair param:params) {
                if (param.getName().equals(PARAM)) {
                    try {
                        return Integer.parseInt(param.getValue());
                    } catch (NumberFormatException e) {
                        // not a number: keep looking, defaults to disabled
                    }
                }
            }
        }
        return result;
    }
}
