/*
 * Shows the result of the storage migration as HTML and reports back when the user clears it. The
 * constructor decodes from a bit mask which data types were moved. buildMessage picks a matching
 * string resource, inserts it into an HTML template read from the assets and, when logs were
 * moved, appends an extra notes page. onCreate renders that text and wires the clear button to the
 * ResultListener.
 */
package storage;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gmail.aosoan.ciisaa.R;
import app.dialog.BaseDialog;
import app.helpers.AssetTextReader;

public class MigrationDialog extends BaseDialog
{
// --- inner class -------------------------------------------------------------
	public interface ResultListener
	{
		void onResult(int requestCode);
	}

// --- instance variables ------------------------------------------------------
	private final boolean includeLogs;
	private final boolean includeImages;
	private final ResultListener listener;

	public MigrationDialog(
		final Context contxt, final int requestCode, final int includeTypes,
		final ResultListener aListener)
	{
		super(contxt, requestCode);
		// Bit 0x01 marks logs and 0x02 images: 3 sets both, 1 only logs, 2 only images.
		includeLogs = (includeTypes & 0x01) != 0;
		includeImages = (includeTypes & 0x02) != 0;
		listener = aListener;
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.scoped_storage_migration_result;
	}

	private String buildMessage()
	{
		int id = 0;
		if ((includeLogs)&&(includeImages))
		{
			id = R.string.completed_with_logs_and_images;
		}
		else if (includeLogs)
		{
			id = R.string.completed_with_logs;
		}
		else if (includeImages)
		{
			id = R.string.amp_completed_with_images;
		}

		// --- read content --------------------------------------------
		final Context context = getContext();
		String content = context.getString(id);
		String path = "scoped_storage_migration/completed.html";
		final String format = AssetTextReader.readAssetText(context, path);
		// The asset text is a format string whose placeholder receives the chosen resource string.
		content = String.format(format, content);
		if (includeLogs)
		{
			path = "scoped_storage_migration/log_notes.html";
			final String addition = AssetTextReader.readAssetText(context, path);
			content += addition;
		}
		return content;
	}

	private void notifyListener()
	{
		listener.onResult(requestCode);
	}

	@Override
	protected void onCreate(final Bundle savedState)
	{
		super.onCreate(savedState);
		setTitle(R.string.scoped_storage_migration_title);

		final TextView dialogMessage = (TextView) findViewById(R.id.message_text);
		final String html = buildMessage();
		dialogMessage.setText(Html.fromHtml(html));

		final Button clearButton = (Button) findViewById(R.id.clear_button);
		// The click only notifies the listener; this code does not dismiss the dialog itself.
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view)
			{
				notifyListener();
			}
		});
	}
}
