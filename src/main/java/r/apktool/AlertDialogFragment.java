/*
 * Builds one of several dialogs from the fragment arguments: a "file" entry plus exactly one of
 * the keys "listitem", "checkbox" or "edittext", whose string value picks the variant. Each
 * variant's items or buttons are bound to an inner listener that keeps the needed File or widget
 * and, when clicked, forwards the choice to the hosting activity, which must be a MainActivity
 * because every listener casts to it. The two delete-frameworks listeners also save the checkbox
 * state in default shared preferences under "dont_show_delete_frames". If no key or value matches,
 * the builder is created with no title or content.
 */
package r.apktool;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

public class AlertDialogFragment extends DialogFragment
{
	/**
	 * Set in onCreateDialog and read later by the delete-frameworks listeners, so it is ready
	 * before any button click.
	 */
	SharedPreferences sharedPreferences;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Read for every variant; the create-directory dialog uses only its name, as the initial
		// text.
		File mFile = (File) getArguments().getSerializable("file");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Keys are tested in this order, so "listitem" wins if several are present; an unknown
		// value leaves the builder empty.
		if (getArguments().containsKey("listitem"))
		{
			String flag = getArguments().getString("listitem");
			if (flag.equals("apk"))
			{
				alertDialogBuilder
					.setTitle(R.string.bl)
					.setItems(R.array.a, new ApkActionListener(mFile));
			}
			else if (flag.equals("odex"))
			{
				alertDialogBuilder
					.setTitle(R.string.bl)
					.setItems(R.array.b, new OdexActionListener(mFile));
			}
			else if (flag.equals("dex"))
			{
				alertDialogBuilder
					.setTitle(R.string.bl)
					.setItems(R.array.c, new DexActionListener(mFile));
			}
		}
		else if (getArguments().containsKey("checkbox"))
		{
			// Inflated with a null parent because AlertDialog supplies the container itself.
			View v = inflater.inflate(R.layout.ag, null);
			CheckBox mCheckBox = v.findViewById(R.id.dq);
			TextView mTextView = v.findViewById(R.id.dp);
			alertDialogBuilder.setView(v);

			String flag = getArguments().getString("checkbox");
			if (flag.equals("delete_frames"))
			{
				mTextView.setText(R.string.bb);
				mCheckBox.setText(R.string.bc);
				alertDialogBuilder
					.setTitle(R.string.b_)
					.setPositiveButton(android.R.string.ok, new DeleteFramesConfirmListener(mCheckBox))
					.setNegativeButton(android.R.string.cancel, new DeleteFramesCancelListener(mCheckBox));
			}
			else if (flag.equals("install_jdk"))
			{
				// The message string is formatted with the file name and then parsed as HTML
				// before display.
				mTextView.setText(MainActivity.fromHtmlFormat(getString(R.string.be, mFile.getName())));
				mCheckBox.setText(R.string.bf);
				alertDialogBuilder
					.setTitle(R.string.bd)
					.setPositiveButton(android.R.string.ok, new InstallJdkListener(mFile, mCheckBox))
					.setNegativeButton(android.R.string.cancel, null);
			}
		}
		else if (getArguments().containsKey("edittext"))
		{
			View v = inflater.inflate(R.layout.ah, null);
			TextInputEditText mEditText = v.findViewById(R.id.dt);
			TextInputLayout mTextInputLayout = v.findViewById(R.id.ds);
			alertDialogBuilder.setView(v);

			if (getArguments().getString("edittext").equals("create_directory"))
			{
				mEditText.setHint(R.string.b6);
				mTextInputLayout.getEditText().setText(mFile.getName());
				mTextInputLayout.setHint(getString(R.string.b5));
				alertDialogBuilder
					.setTitle(R.string.b4)
					.setPositiveButton(android.R.string.ok, new CreateDirectoryListener(mEditText))
					.setNegativeButton(android.R.string.cancel, null);
			}
		}
		return alertDialogBuilder.create();
	}

	//当用户点击一个apk文件,这是一个点击监听器增加
	class ApkActionListener implements DialogInterface.OnClickListener
	{
		private final File file;
		/**
		 * Holds the enclosing fragment; getActivity is called only at click time, so the current
		 * host activity is used.
		 */
		private final AlertDialogFragment fragment = AlertDialogFragment.this;

		ApkActionListener(File f)
		{
			file = f;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				case 0:
					((MainActivity) fragment.getActivity()).onApkDecompileClick(file, "decompile_all");
					break;
				case 1:
					((MainActivity) fragment.getActivity()).onApkDecompileClick(file, "decompile_res");
					break;
				case 2:
					((MainActivity) fragment.getActivity()).onApkDecompileClick(file, "decompile_dex");
					break;
				case 3:
					((MainActivity) fragment.getActivity()).onApkOtherClick(file, "xml_view");
					break;
				case 4:
					((MainActivity) fragment.getActivity()).onApkOtherClick(file, "un_arch");
					break;
				case 5:
					((MainActivity) fragment.getActivity()).onApkOtherClick(file, "a_rename");
					break;
				case 6:
					((MainActivity) fragment.getActivity()).onApkOtherClick(file, "dex_delete");
					break;
				case 7:
					((MainActivity) fragment.getActivity()).onApkOtherClick(file, "apk_sign");
					break;
				case 8:
					((MainActivity) fragment.getActivity()).onApkOtherClick(file, "apk_zipalign");
					break;
				case 9:
					((MainActivity) fragment.getActivity()).onApkOtherClick(file, "apk_install");
					break;
				case 10:
					((MainActivity) fragment.getActivity()).onApkOtherClick(file, "res_obfus");
					break;
				case 11:
					((MainActivity) fragment.getActivity()).onApkOtherClick(file, "odex_create");
					break;
				// Any index past 11 is still forwarded, as "default".
				default:
					((MainActivity) fragment.getActivity()).onApkOtherClick(file, "default");
					break;
			}
		}
	}

	//当用户点击一个odex文件,点击监听器增加
	class OdexActionListener implements DialogInterface.OnClickListener
	{
		private final File file;
		private final AlertDialogFragment fragment = AlertDialogFragment.this;

		OdexActionListener(File f)
		{
			file = f;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				case 0:
					((MainActivity) fragment.getActivity()).onOdexClick(file, "decompile");
					break;
				case 1:
					((MainActivity) fragment.getActivity()).onOdexClick(file, "oatdump");
					break;
				case 2:
					((MainActivity) fragment.getActivity()).onOdexClick(file, "oat2dex");
					break;
				// Indices beyond the three items of R.array.b are forwarded as "default".
				default:
					((MainActivity) fragment.getActivity()).onOdexClick(file, "default");
					break;
			}
		}
	}

	//当用户点击一个classes dex文件,点击监听器增加
	class DexActionListener implements DialogInterface.OnClickListener
	{
		private final File file;
		private final AlertDialogFragment fragment = AlertDialogFragment.this;

		DexActionListener(File f)
		{
			file = f;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Unlike the other item listeners, indices other than 0 and 1 do nothing.
			switch (which)
			{
				case 0:
					((MainActivity) fragment.getActivity()).onDexClick(file, "decompile");
					break;
				case 1:
					((MainActivity) fragment.getActivity()).onDexClick(file, "add_to_apk");
					break;
			}
		}
	}

	//当用户触发删除框架,这是一个点击监听器增加
	class DeleteFramesConfirmListener implements DialogInterface.OnClickListener
	{
		private final AlertDialogFragment fragment = AlertDialogFragment.this;
		private final CheckBox checkBox;

		DeleteFramesConfirmListener(CheckBox cb)
		{
			checkBox = cb;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			((MainActivity) fragment.getActivity()).deleteFrameworks();
			// Saved after the delete call, through apply, which writes asynchronously.
			fragment.sharedPreferences.edit().putBoolean("dont_show_delete_frames", checkBox.isChecked()).apply();
		}
	}

	//当用户取消删除框架,这是一个点击监听器增加
	class DeleteFramesCancelListener implements DialogInterface.OnClickListener
	{
		private final AlertDialogFragment fragment = AlertDialogFragment.this;
		private final CheckBox checkBox;

		DeleteFramesCancelListener(CheckBox cb)
		{
			checkBox = cb;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Cancel stores the checkbox state as well, so the preference follows the box
			// whichever button is pressed.
			fragment.sharedPreferences.edit().putBoolean("dont_show_delete_frames", checkBox.isChecked()).apply();
		}
	}

	//当用户触发安装jdk,这是一个点击监听器增加
	class InstallJdkListener implements DialogInterface.OnClickListener
	{
		private final File file;
		private final CheckBox checkBox;
		private final AlertDialogFragment fragment = AlertDialogFragment.this;

		InstallJdkListener(File f, CheckBox cb)
		{
			file = f;
			checkBox = cb;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			((MainActivity) fragment.getActivity()).onInstallJdk(file, checkBox.isChecked());
		}
	}

	//新建目录,这是一个点击监听器增加
	class CreateDirectoryListener implements DialogInterface.OnClickListener
	{
		private final AlertDialogFragment fragment = AlertDialogFragment.this;
		private final TextInputEditText editText;

		CreateDirectoryListener(TextInputEditText et)
		{
			editText = et;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Input is trimmed, and an empty result is still passed on unchanged.
			String newDir = editText.getText().toString().trim();
			((MainActivity) fragment.getActivity()).createDirectory(newDir);
		}
	}
}
