/*
 * A SweetAlertDialog whose body can be HTML. setContentHtmlText stores the markup, and onCreate,
 * once the dialog's views exist, replaces the plain content text with the rendered HTML.
 */
package com.valdavel.doctorQH.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * 内容为HTML的SweetAlertDialog（支付前的温馨提示）
 */
public class HtmlSweetAlertDialog extends SweetAlertDialog {

    private String html;

    public HtmlSweetAlertDialog(Context context, int alertType) {
        super(context, alertType);
    }

    /**
     * Overridden only to return this type, so a chain of calls can go on to setContentHtmlText.
     */
    @Override
    public HtmlSweetAlertDialog setTitleText(String text) {
        super.setTitleText(text);
        return this;
    }

    public HtmlSweetAlertDialog setContentHtmlText(String text) {
        html = text;
        setContentText(text);
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This only applies when the dialog is first created. Markup set after that shows as plain
        // text.
        if (html != null)
            ((TextView) findViewById(cn.pedant.SweetAlert.R.id.content_text)).setText(Html.fromHtml(html));
    }
}
