/*
 * Packs the arguments for a choice dialog into a Bundle: a localized title, three option labels
 * read from resources, and the package name of the given StatEntry.
 */
package ui.dialog;

import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.stats.model.StatEntry;

import org.dradavia.myappstimelite.R;

public class ChoiceDialogArgs {
  public static Bundle createOptionsBundle(Resources resources,
      StatEntry stat) {
    CharSequence[] options = getOptions(resources);
    Bundle arguments = new Bundle();
    arguments.putString("title"
        , resources.getString(R.string.choice_dialog_title));
    // Index 0 is do-not-count, 1 is display-only and 2 is count, following the order built in
    // getOptions.
    arguments.putCharSequenceArray("options", options);
    arguments.putString("packageName", stat.getPackageName());

    return arguments;
  }

  private static CharSequence[] getOptions(Resources resources) {
    List<String> items
        = Arrays.asList(resources.getString(R.string.choice_do_not_count),
        resources.getString(R.string
            .choice_display_only),
        resources.getString(R.string.choice_count));
    List<CharSequence> options = new ArrayList<>();
    options.addAll(items);

    // The list always holds three entries, so the array is sized to three.
    return options.toArray(new CharSequence[options.size()]);
  }
}
