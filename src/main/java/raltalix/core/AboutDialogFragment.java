/*
 * Shows the about screen as a bottom sheet. onCreateDialog inflates the about_sheet layout against
 * the Activity from MediaUtils.activityProvider, sets a fixed title and fills the message view
 * with styled text. The nested SpannableTextBuilder stores each appended fragment with its start
 * offset and spans, and build() applies those stored entries to one SpannableStringBuilder.
 * activityProvider must already be assigned when the sheet is created, because its get() result is
 * used to inflate the layout.
 */
package raltalix.core;

import static raltalix.core.MediaUtils.activityProvider;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import raltalix.reversify.R;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

public final class AboutDialogFragment extends BottomSheetDialogFragment
{
    private final CharSequence title = "About Reversify [PRO]";

    @Override
    public @NonNull Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setDismissWithAnimation(true);
        final View view = View.inflate(activityProvider.get(), R.layout.about_sheet, null);
        ((AppCompatTextView) view.findViewById(android.R.id.title)).setText(this.title);
        final AppCompatTextView message = view.findViewById(android.R.id.message);
        // LinkMovementMethod makes the URLSpan below respond to taps; without it the link is drawn
        // but cannot be clicked.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        final SpannableTextBuilder builder = new SpannableTextBuilder();
        builder.append("This app uses ");
        // Offsets come from the text appended so far: "This app uses " is 14 characters, so this
        // fragment's spans cover characters 14 to 23.
        builder.append("Imgur API", new URLSpan("https://apidocs.imgur.com"));
        builder.append(" to upload compressed and resized images for reverse searching.\n\n");
        builder.append("THANK YOU FOR PURCHASING PRO VERSION! :)");
        message.setText(builder.build());
        dialog.setContentView(view);
        return dialog;
    }

    private static class SpannableTextBuilder
    {
        private final StringBuilder text;
        private final ArrayList<SpanEntry> spans;

        @NonNull
        private SpannableStringBuilder build() {
            final SpannableStringBuilder builder = new SpannableStringBuilder(this.text.toString());
            for (final SpanEntry span : this.spans) {
                span.applySpan(builder);
            }
            return builder;
        }

        void append(final String text, final Object... spans) {
            // Each call creates a new RelativeSizeSpan because a single span object can be
            // attached to only one range of a Spannable, so every fragment is drawn at 1.15 times
            // the base size. The start offset is read before the text is appended, so it is where
            // this fragment begins.
            this.spans.add(new SpanEntry(text, this.text.length(), new RelativeSizeSpan(1.15f)));
            // A null or empty spans argument adds nothing beyond the size span.
            if (spans != null && spans.length > 0) {
                this.spans.add(new SpanEntry(text, this.text.length(), spans));
            }
            this.text.append(text);
        }

        @NonNull
        @Override
        public String toString() {
            // Builds the full spannable and returns only its characters, which is the plain joined
            // text.
            return this.build().toString();
        }

        public SpannableTextBuilder() {
            this.text = new StringBuilder();
            this.spans = new ArrayList<>();
        }

        private static class SpanEntry
        {
            private final Object[] styles;
            private final String text;
            private final int start;

            private void applySpan(@Nullable final SpannableStringBuilder builder) {
                if (builder != null) {
                    for (final Object style : this.styles) {
                        // With INCLUSIVE_EXCLUSIVE, text inserted at a span's start falls inside
                        // the span, and text inserted at its end does not.
                        builder.setSpan(style, this.start, this.start + this.text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            private SpanEntry(final String text, final int start, final Object... styles) {
                this.styles = styles;
                this.text = text;
                this.start = start;
            }
        }
    }
}
