/*
 * Builds a dialog fragment that shows either a plain message or a message followed by a file's
 * text, and for the email variant offers to send that text to support. The factory methods store
 * the dialog type, title, message and file name in the fragment arguments, and onCreateDialog
 * reads them back, redacts account identifiers and fills a custom layout. The redacted text is
 * kept in a field so the Email button and the on-screen view use the same content.
 */
package com.obvebex.rpdashboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

// Dialog that shows a message or the contents of a file

public class BasicDialog extends DialogFragment {
    /**
     * Platform line separator; two of them separate the message from appended file content.
     */
    static final public String LF = System.getProperty("line.separator");
    static final public String EMAIL_FILE = "send_file";
    static final public String SIMPLE_FILE = "simple_file";
    static final public String SIMPLE_MESSAGE = "simple_message";

    /**
     * Redacted text that the dialog shows; the Email button sends this same field, so unredacted
     * data never goes out through it.
     */
    String content = "";

    public BasicDialog() {}

    /**
     * Returns a new fragment rather than configuring this one, so the caller must show the
     * returned instance for the arguments to be read.
     */
    public BasicDialog displayFile(String title, String message, String filename) {
        BasicDialog fragment = new BasicDialog();
        Bundle bundle = new Bundle();
        bundle.putString("dialog_type", SIMPLE_FILE);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("filename", filename);
        fragment.setArguments(bundle);
        return fragment;
    }

    public BasicDialog sendFile(String title, String message, String filename) {
        BasicDialog fragment = new BasicDialog();
        Bundle bundle = new Bundle();
        bundle.putString("dialog_type", EMAIL_FILE);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("filename", filename);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Uses an empty title, so the custom title view shows no text.
     */
    public BasicDialog displayMessage(String message) {
        return displayMessage("", message);
    }
    public BasicDialog displayMessage(String title, String message) {
        BasicDialog fragment = new BasicDialog();
        Bundle bundle = new Bundle();
        bundle.putString("dialog_type", SIMPLE_MESSAGE);
        bundle.putString("title", title);
        bundle.putString("message", message);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reads the arguments set by a factory method, so the fragment must have been created through
     * one of them or getArguments() is null.
     */
    private String getDialogType()
    {
        return getArguments().getString("dialog_type");
    }
    private String getFilename()
    {
        return getArguments().getString("filename");
    }
    private String getMessage()
    {
        return getArguments().getString("message");
    }
    private String getTitle()
    {
        return getArguments().getString("title");
    }

    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        String dialogType = getDialogType();
        String title = getTitle();
        String message = getMessage();
        // The blank-line separator is added only when there is a message, so a file-only dialog
        // starts directly with the file text.
        message += (message.isEmpty() ? "" : LF + LF);
        // Both file variants append the file text; the email variant differs only in its buttons.
        if (dialogType.equals(SIMPLE_FILE) || dialogType.equals(EMAIL_FILE)) {
            String filename = getFilename();
            String fileContent = NthUtils.readFile(getActivity(), filename);
            message += fileContent;
        }
        // Redaction runs after the file text is appended, so identifiers inside the file are
        // masked as well.
        content = redact(message);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View layout = inflater.inflate(R.layout.fragment_dialog, null);
        ScrollView container = (ScrollView) layout.findViewById(R.id.basicDialogLayout);
        TextView textview = (TextView) layout.findViewById(R.id.dialogTextView);
        // Below Honeycomb the scroll container gets an explicit white background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            container.setBackgroundColor(Color.WHITE);
        }
        textview.setText(content);
        // Registers the text view so that a long press reaches onCreateContextMenu below.
        registerForContextMenu(textview);
        dialogBuilder.setView(layout);
        // The title view is inflated against the layout for its layout parameters but not attached
        // (false), because the builder attaches it as the custom title.
        ViewGroup titleContainer = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.dialog_title, (ViewGroup) layout, false);
        TextView titleText = (TextView) titleContainer.findViewById(R.id.titleText);
        titleText.setText(title);
        dialogBuilder.setCustomTitle(titleContainer);
        if (dialogType.equals(EMAIL_FILE)) {
            // Computed once when the dialog is built, as "+" if premium is allowed and "-"
            // otherwise; the cast requires the host activity to be MainActivity for the email
            // variant.
            final String licenseFlag = (((MainActivity) getActivity()).lm.premiumAllowed() ? "+" : "-");
            dialogBuilder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });

            dialogBuilder.setPositiveButton("Email", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The version code defaults to 0 when it was never stored, giving a subject
                    // such as "AppName (0) - Debug JSON Data".
                    int appVersionCode = PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getInt("app_version_code", 0);
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                    sendIntent.setType("message/rfc822");
                    sendIntent.setData(Uri.parse("mailto:" + getString(R.string.nth_support_email)));
                    sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.nth_support_email)});
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " (" + appVersionCode + ") " + licenseFlag + " Debug JSON Data");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                    // Checks that some app can handle the mailto intent before starting it;
                    // otherwise a toast is shown instead of raising an exception.
                    if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(sendIntent);
                    } else {
                        Toast.makeText(getActivity(), "Email app not found.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // dismiss dialog
                }
            });
        }
        return dialogBuilder.create();
    }

    /**
     * The only view registered for this menu is the dialog text view, so the cast below holds; its
     * already redacted text is placed on the clipboard while the menu is being built.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle("Options");
        menu.add("Copy to clipboard") ;

        TextView dialogTextView = (TextView) v;
        ClipboardManager myClipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        myClipboard.setText(dialogTextView.getText());
    }


    /**
     * Masks the value of each listed JSON key, for example "pin":"1234" becomes "pin":"xxxx". The
     * \w* patterns match only letters, digits and underscores up to the closing quote, so a value
     * containing other characters stays as it is. The greeting pattern takes everything up to the
     * last ".wav" followed by a quote on that line.
     */
    private String redact(String content) {
        String[] regex = new String[]{
                "(\"phone_number\":\")(\\w*)(\")",
                "(\"msid\":\")(\\w*)(\")",
                "(\"device_esn\":\")(\\w*)(\")",
                "(\"device_iccid\":\")(\\w*)(\")",
                "(\"pin\":\")(\\w*)(\")",
                "(\"greeting\":\")(.*\\.wav)(\")"
        };
        String output = content;
        for (int i = 0; i < regex.length; i++) {
            // replaceFirst masks only the first match of each pattern, so a key that appears
            // several times keeps its later values.
            output = output.replaceFirst(regex[i], "$1xxxx$3");
        }
        return output;
    }
}
