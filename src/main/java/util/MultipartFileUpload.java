/*
 * Posts text fields and files as one multipart form to a fixed upload URL and returns the server's
 * reply, or an error message, as text. Each public Upload overload builds a Part array and calls
 * UploadFiles, which clears and refills the instance's response buffer; the overload then returns
 * that buffer. Because the buffer belongs to the instance, calls on one instance must not overlap.
 */
package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;

import ui.ExceptionDialog;

/*
 Upload text and files as a multipart form post
*/
public class MultipartFileUpload {

    private String sendURL = "http://www.vendor.example/scripts/upload";
    /**
     * False turns off Expect: 100-continue, so the body is sent without waiting for an interim
     * server reply.
     */
    private boolean useExpectHeader = false;

    StringBuilder response = new StringBuilder("");
    
    void UploadFiles(Part[] parts) {
        // Cleared first so the returned text holds only this upload's messages.
        response.setLength(0);
        PostMethod filePost = new PostMethod(sendURL);
        filePost.getParams().setBooleanParameter(
            HttpMethodParams.USE_EXPECT_CONTINUE, this.useExpectHeader);
        try {
            filePost.setRequestEntity(
                    new MultipartRequestEntity(parts, filePost.getParams()));
            HttpClient client = new HttpClient();
            // 5000 ms limits only connection setup, not the wait for the response.
            client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
            int status = client.executeMethod(filePost);
            // Only 200 counts as success; for any other status just the status text is recorded
            // and the body is not read.
            if (status == HttpStatus.SC_OK) {
                appendMessage("Upload complete, response=");
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        filePost.getResponseBodyAsStream()));
                String thisLine;
                while ((thisLine = br.readLine()) != null) {
                    appendMessage(thisLine);
                }
            } else {
                appendMessage("Upload failed, response="
                    + HttpStatus.getStatusText(status));
            }
            
        } catch (Exception ex) {
            appendMessage("Error: " + ex.getMessage());
            ex.printStackTrace();
            
        } finally {
            // Runs on every path so the connection goes back to the client.
            filePost.releaseConnection();
        }
    }

    public String Upload(String s, File[] logs) {
        Part[] parts = new Part[logs.length + 1];
        // The text goes in a field named "1"; each file part is named after its file name.
        parts[0] = new StringPart("1", s);
        try {
            for (int i = 0; i < logs.length; i++) {
                parts[i + 1] = new FilePart(logs[i].getName(), logs[i]);
            }
            UploadFiles(parts);
        } catch (Exception ex) {
            // A part that cannot be built shows a dialog, and UploadFiles is then not called.
            new ExceptionDialog(ex);
        }
        return response.toString();
    }
    
    public String Upload(String[] s, File[] logs) {
        Part[] parts = new Part[s.length + logs.length];
        try {
            for (int i = 0; i < s.length; i++) {
                // Text fields are named by index from "0", unlike the single-string overloads: two
                // strings and one file give fields "0" and "1" with the file third.
                parts[i] = new StringPart(new Integer(i).toString(), s[i]);
            }
            for (int i = 0; i < logs.length; i++) {
                parts[s.length + i] = new FilePart(logs[i].getName(), logs[i]);
            }
            UploadFiles(parts);
        } catch (Exception ex) {
            new ExceptionDialog(ex);
        }
        return response.toString();
    }

    public String Upload(String s) {
        Part[] parts = new Part[1];
        parts[0] = new StringPart("1", s);
        try {
            UploadFiles(parts);
        } catch (Exception ex) {
            new ExceptionDialog(ex);
        }
        return response.toString();
    }

    private void appendMessage(String m) {
        // Each message ends with a newline, so reply lines stay separate.
        response.append(m + "\n");
    }
    
    public static void main(String[] args) {
        final MultipartFileUpload mfu = new MultipartFileUpload();
        System.out.println(mfu.Upload("Nothing", new File[]{}));
    }
}
