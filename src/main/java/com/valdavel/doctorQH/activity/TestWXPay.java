/*
 * Runs a one-off payment test when the activity opens. A background thread builds a unified-order
 * request, signs it and posts it as XML to the WeChat Pay endpoint. It parses the XML reply into a
 * JSONObject, signs a second parameter set taken from that reply, and hands it to the SDK as a
 * PayReq. Both signatures come from genSign, which joins pairs in list order, so each list must
 * already be in the required order. Failures after the post are only printed.
 */
package com.valdavel.doctorQH.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TestWXPay extends BaseAppCompatActivity{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order work makes blocking network calls, which Android refuses on the main thread,
        // so it runs on a new thread; no result comes back to the activity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                testPay();
            }
        }).start();


    }

    private void testPay() {
        String outTradeNo = getOneceStr();
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(TestWXPay.this, ApplicationConst.APP_ID, false);
        iwxapi.registerApp(ApplicationConst.APP_ID);
        DoctorUtil.httpGet(ApplicationConst.APP_TOKEN_URL);
        //生成订单信息
        List<NameValuePair> list = new LinkedList<NameValuePair>();
        // Pairs are added in alphabetical key order because genSign signs them in list order. The
        // xml below reads nonce_str, spbill_create_ip and time_expire back by index 3, 6 and 7, so
        // inserting or moving a pair shifts those indices.
        list.add(new BasicNameValuePair("appid", ApplicationConst.APP_ID));
        list.add(new BasicNameValuePair("body", "APP wx pay test"));
        list.add(new BasicNameValuePair("mch_id", "YOUR_MCH_ID"));
        list.add(new BasicNameValuePair("nonce_str", DoctorUtil.getMessageDigest(String.valueOf(new Random().nextInt(10000)).getBytes())));
        list.add(new BasicNameValuePair("notify_url", "http://wxpay.weixin.qq.com"));
        list.add(new BasicNameValuePair("out_trade_no", outTradeNo));
        list.add(new BasicNameValuePair("spbill_create_ip", DoctorUtil.getLocalIpAddress()));
        Date date = new Date();
        // 15*60*1000 = 900000 ms, so a call at 10:00:00 local time gives an expiry ending in
        // 101500, formatted in the device's default time zone.
        date.setTime(System.currentTimeMillis() + 15 * 60 * 1000L);
        SimpleDateFormat byteFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String currTime = byteFormat.format(date);
        list.add(new BasicNameValuePair("time_expire", currTime));
        // The xml repeats this amount as the literal "1", so both must change together.
        list.add(new BasicNameValuePair("total_fee", String.valueOf(1)));
        list.add(new BasicNameValuePair("trade_type", "APP"));
        // The body restates each field by hand rather than looping over list, so a field changed
        // in one place must change in the other or the sign will not match the body.
        String xml = "<xml><appid>" + ApplicationConst.APP_ID + "</appid><body>APP wx pay test</body><mch_id>YOUR_MCH_ID</mch_id><nonce_str>" + list.get(3).getValue() + "</nonce_str><notify_url>http://wxpay.weixin.qq.com</notify_url><out_trade_no>" + outTradeNo
                + "</out_trade_no><spbill_create_ip>" + list.get(6).getValue() + "</spbill_create_ip><time_expire>" + list.get(7).getValue() + "</time_expire><total_fee>" + "1" + "</total_fee><trade_type>APP</trade_type><sign>" + genSign(list, "") + "</sign></xml>";
        byte[] buf = DoctorUtil.httpPost("https://api.mch.weixin.qq.com/pay/unifiedorder", xml);
        // A null or empty reply skips everything and no payment request is sent.
        if (buf != null && buf.length > 0) {
            String content = new String(buf);
            JSONObject json = new JSONObject();
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // 响应中不应包含DOCTYPE, 禁止外部实体
                try {
                    // Rejecting any DOCTYPE stops external entities from loading; if the parser
                    // lacks this feature, turning off entity expansion is the fallback.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    factory.setExpandEntityReferences(false);
                }
                Document document = factory.newDocumentBuilder()
                        .parse(new ByteArrayInputStream(buf));
                org.w3c.dom.Element root = document.getDocumentElement();
                NodeList nodes = document.getElementsByTagName("xml");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node != null) {
                        NodeList nodeList = node.getChildNodes();
                        for (int j = 0; j < nodeList.getLength(); j++) {
                            try {
                                Node item = nodeList.item(j);
                                // Each child of the xml element becomes a JSON key holding its
                                // text. Whitespace text nodes and empty elements have no first
                                // child, so the resulting exception is caught per node and the
                                // loop continues. A repeated element name makes accumulate store
                                // an array under that key.
                                json.accumulate(item.getNodeName(), item.getFirstChild().getNodeValue());
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Missing keys yield empty strings, so a failed order still sends a PayReq with
                // empty fields.
                String appId = json.optString("appid", "");
                // A fresh nonce is used here; the order's nonce_str is not reused.
                String noncestr = getOneceStr();
                String packageValue = "Sign=WXPay";
                String partnerid = json.optString("mch_id", "");
                String prepayid = json.optString("prepay_id", "");
                // Seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000.
                String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                List<NameValuePair> signParams = new LinkedList<NameValuePair>();
                signParams.add(new BasicNameValuePair("appid", appId));
                signParams.add(new BasicNameValuePair("noncestr", noncestr));
                signParams.add(new BasicNameValuePair("package", packageValue));
                signParams.add(new BasicNameValuePair("partnerid", partnerid));
                signParams.add(new BasicNameValuePair("prepayid", prepayid));
                signParams.add(new BasicNameValuePair("timestamp", timestamp));

                String wxSign = genSign(signParams, "");


                PayReq req = new PayReq();
                req.appId = appId;
                req.partnerId = partnerid;
                req.prepayId = prepayid;
                req.nonceStr = noncestr;
                req.timeStamp = timestamp;
                req.packageValue = packageValue;
                req.sign = wxSign;
                iwxapi.sendReq(req);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Digests the text of a random UUID, so each call gives a new value.
     */
    public static String getOneceStr() {
        return DoctorUtil.getMessageDigest(UUID.randomUUID().toString().getBytes());
    }

    /**
     * 生成签名
     */

    public static String genSign(List<NameValuePair> params, String key) {
        StringBuilder sb = new StringBuilder();

        // For appid=A then noncestr=N the builder holds appid=A&noncestr=N&key=…, the last pair's
        // ampersand joining directly onto key. Values are appended unescaped.
        for (int i = 0; i < params.size(); i++) {
            sb.append(params.get(i).getName());
            sb.append('=');
            sb.append(params.get(i).getValue());
            sb.append('&');
        }
        sb.append("key=");
        sb.append("YOUR_API_KEY");

        try {
            // The digest is upper-cased. Any failure, including an encoding error, is printed and
            // returns an empty string, which is then sent as the sign.
            return DoctorUtil.getMessageDigest(sb.toString().getBytes("UTF-8")).toUpperCase();
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }
}
