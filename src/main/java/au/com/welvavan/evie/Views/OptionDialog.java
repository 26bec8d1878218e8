/*
 * A Dialog whose content is the option_dialog layout. Its setters find the message view and the
 * two buttons by id and fill them in. Because setContentView runs in the constructor, the setters
 * can be called right after construction. The title is set through Dialog's own setTitle.
 */
package au.com.welvavan.evie.Views;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.careplus.powerone.R;

/**
 * The app's two-choice dialog: a title, a message and two buttons.
 */
public class OptionDialog extends Dialog {
    public OptionDialog(Activity activity) {
        super(activity);
        setContentView(R.layout.option_dialog);
    }

    public void setMessageText(String text) {
        ((TextView) findViewById(R.id.option_message)).setText(text);
    }

    public void setFirstButton(String text, View.OnClickListener listener) {
        setButton(R.id.option_first, text, listener);
    }

    public void setSecondButton(String text, View.OnClickListener listener) {
        setButton(R.id.option_second, text, listener);
    }

    /**
     * The button only runs the listener it is given and does not close the dialog by itself, so a
     * listener that should close the dialog has to dismiss it.
     */
    private void setButton(int id, String text, View.OnClickListener listener) {
        Button button = findViewById(id);
        button.setText(text);
        button.setOnClickListener(listener);
    }
}
