/*
 * Shows a five-button colour chooser for the drawing screen. Each button sets the paint colour of
 * the hosting ImageViewActivity's drawing view, swaps the activity's colour button to a matching
 * drawable, then dismisses the dialog. The host must be an ImageViewActivity whose getDrawingView
 * returns a NiuDrawingView, or the casts fail.
 */
package garratia.anl.Fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.belsavo.drawingview.NiuDrawingView;

import garratia.anl.wizlearnapp.ImageViewActivity;
import garratia.anl.wizlearnapp.R;

/*--- Color Dialog ---*/
public class WizColorFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Stores the index under the key "id" in the fragment arguments.
	 */
	public static WizColorFragment getInstance(int index) {
		WizColorFragment colorDialog = new WizColorFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("id", index);
		colorDialog.setArguments(bundle);
		return colorDialog;
	}

	private Button blueBtn;
	private Button greenBtn;
	private Button orangeBtn;
	private Button yellowBtn;
	private Button blackBtn;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(),
				android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		// All five buttons share this fragment as their click listener, and onClick tells them
		// apart by view id.
		View root = inflater.inflate(R.layout.wiz_color_layout, null);
		blueBtn = (Button) root.findViewById(R.id.blue_btn);
		blueBtn.setOnClickListener(this);
		greenBtn = (Button) root.findViewById(R.id.green_btn);
		greenBtn.setOnClickListener(this);
		orangeBtn = (Button) root.findViewById(R.id.orange_btn);
		orangeBtn.setOnClickListener(this);
		yellowBtn = (Button) root.findViewById(R.id.yellow_btn);
		yellowBtn.setOnClickListener(this);
		blackBtn = (Button) root.findViewById(R.id.black_btn);
		blackBtn.setOnClickListener(this);

		// The dialog has no positive or negative button, so it closes only when a colour is picked
		// or when the dialog is cancelled.
		return new AlertDialog.Builder(ctw)
				.setTitle("Color picker")
				.setView(root)
				.create();

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Blue paint is paired with the cyan swatch drawable for the colour button.
		case R.id.blue_btn:
			((NiuDrawingView) (((ImageViewActivity) getActivity())
					.getDrawingView())).setPaintColor(getResources().getColor(
					com.belsavo.niudrawingkit.R.color.holo_blue));
			((ImageViewActivity) getActivity())
					.setColorBtnColor(R.drawable.color_cyan);
			dismiss();
			break;
		case R.id.green_btn:
			((NiuDrawingView) (((ImageViewActivity) getActivity())
					.getDrawingView())).setPaintColor(getResources().getColor(
					com.belsavo.niudrawingkit.R.color.holo_green));
			((ImageViewActivity) getActivity())
					.setColorBtnColor(R.drawable.color_green);

			dismiss();
			break;
		// Orange reads its colour from this app's own resources, while the other four use the
		// drawing kit's colour table.
		case R.id.orange_btn:
			((NiuDrawingView) (((ImageViewActivity) getActivity())
					.getDrawingView())).setPaintColor(getResources().getColor(
					R.color.holo_orange));
			((ImageViewActivity) getActivity())
					.setColorBtnColor(R.drawable.color_orange);
			dismiss();
			break;
		case R.id.yellow_btn:
			((NiuDrawingView) (((ImageViewActivity) getActivity())
					.getDrawingView())).setPaintColor(getResources().getColor(
					com.belsavo.niudrawingkit.R.color.holo_yellow));
			((ImageViewActivity) getActivity())
					.setColorBtnColor(R.drawable.color_yellow);
			dismiss();
			break;
		case R.id.black_btn:
			((NiuDrawingView) (((ImageViewActivity) getActivity())
					.getDrawingView())).setPaintColor(getResources().getColor(
					com.belsavo.niudrawingkit.R.color.black));
			((ImageViewActivity) getActivity())
					.setColorBtnColor(R.drawable.color_black48);
			dismiss();
			break;

		}
	}

	// Color listener
	interface ColorListener {
		void colorChanged(int color);
	}
}
