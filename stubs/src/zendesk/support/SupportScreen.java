package zendesk.support;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;

/**
 * Stand-in base of the Zendesk support screens, which no registry here serves: a plain screen
 * naming the help desk and the user, since the help desk itself cannot be reached.
 */
public abstract class SupportScreen extends AppCompatActivity {

    /** Opens a support screen. */
    public static class Builder {
        private final Class<? extends SupportScreen> screen;

        public Builder(Class<? extends SupportScreen> screen) {
            this.screen = screen;
        }

        public void show(Context context) {
            Intent intent = new Intent(context, screen);
            if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        String user = Zendesk.INSTANCE.identity instanceof AnonymousIdentity ? ((AnonymousIdentity) Zendesk.INSTANCE.identity).email : null;
        text.setText(getClass().getSimpleName() + "\n" + Zendesk.INSTANCE.url + (user != null ? "\n" + user : ""));
        setContentView(text);
    }
}
