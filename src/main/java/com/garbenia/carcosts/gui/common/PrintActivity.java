/*
 * Loads the HTML passed in the launching intent's "html" extra into a WebView and, once the page
 * has finished loading, hands that WebView to the system print service as a print job. A flag
 * records whether the print service returned a job. onResume checks the flag, so the activity
 * closes itself when the user comes back from the print dialog.
 */
package com.garbenia.carcosts.gui.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garbenia.carcosts.R;

@SuppressWarnings("deprecation")
public class PrintActivity extends Activity { 
	/**
	 * Set only when PrintManager returns a job; onResume reads it to decide whether to close the
	 * activity.
	 */
	boolean printJobStarted = false;
	WebView mWebView;
	Handler statusHandler;
	Thread statusThread;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);
        
        printJobStarted = false;
        mWebView = (WebView)findViewById(R.id.printWebView);
        WebViewClient wvc = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
            
            /* page finished loading, start print job */
            @Override
            public void onPageFinished(WebView view, String url) {
                createWebPrintJob(view);
                // Drops the field's reference once the job has been created; the print adapter was
                // built from the callback's view parameter, not from this field.
                mWebView = null;
            }
        };
        
        statusHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int seconds = msg.getData().getInt("seconds");
                
            }
            
        };

        Bundle b = getIntent().getExtras();
        // Without extras, an empty string is loaded, so an empty page is what reaches the print
        // step.
        String html = (b != null)?b.getString("html"):"";
     
        mWebView.setWebViewClient(wvc);
        
    	// The asset base URL lets relative references in the HTML, such as images or stylesheets,
    	// resolve against the app's bundled assets.
    	mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// onResume also runs right after onCreate, while the flag is still false, so the activity
    	// only closes on a later resume after a job was started.
    	if (printJobStarted) {
	    	finish();
    	}
    }
    
    
    private void createWebPrintJob(WebView webView) {
        PrintManager printManager = (PrintManager) this
                .getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter printAdapter =
                webView.createPrintDocumentAdapter();

        String jobName = getString(R.string.app_name) + " Document";

        PrintJob printJob = printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());

        // A null job leaves the flag false, so the activity stays open instead of finishing on the
        // next resume.
        if (printJob != null) {
            printJobStarted = true;
        }
    }
}
