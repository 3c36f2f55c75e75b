/*
 * Shows a cancelable dialog with three sliders that set an X, Y and Z pose offset, each mapped
 * linearly from slider progress 0 to 100 onto the range minus to plus teleport_step_limit. Each
 * label is rebuilt whenever its slider moves: progress 50 or more uses the positive-direction
 * strings, and below 50 the negative strings with the absolute value. Set converts the three
 * slider positions back into values for the activity's setPoseOffset, Reset calls resetPoseOffset,
 * and Cancel dismisses the activity's poseDialog field, which the caller must have set to the
 * returned dialog.
 */
package ai.nreal.cloudxrclient;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class PoseOffsetDialog {
    /**
     * Half-width of the offset range: with 2.0, values run from -2.0 to 2.0, and both conversion
     * methods depend on it.
     */
    private static float teleport_step_limit = 2.0f;

    public static AlertDialog show(final CloudXRActivity cloudXRActivity,
                                   float prevX, float prevY, float prevZ) {
        View view = cloudXRActivity.getLayoutInflater().inflate(R.layout.pose_offset_dialog, null);
        final TextView x_text = view.findViewById(R.id.rightwards);
        final TextView y_text = view.findViewById(R.id.upwards);
        final TextView z_text = view.findViewById(R.id.backwards);
        final SeekBar x_slider = view.findViewById(R.id.x_offset_slider);
        final SeekBar y_slider = view.findViewById(R.id.y_offset_slider);
        final SeekBar z_slider = view.findViewById(R.id.z_offset_slider);
        final Button setButton = view.findViewById(R.id.offset_button_set);
        final Button resetButton = view.findViewById(R.id.offset_button_reset);
        final Button cancelButton = view.findViewById(R.id.offset_button_cancel);

        // Formats to two decimals, so 1 becomes "1.00" and 0.516 becomes "0.52"; the decimal
        // separator follows the default locale.
        final NumberFormat formatter = new DecimalFormat("0.00");
        // The sign chooses which pair of direction strings is used, and the number itself is
        // always shown as non-negative.
        if (prevX >= 0) {
            x_text.setText(cloudXRActivity.getString(R.string.x_text_0) +
                    formatter.format(prevX) + " " + cloudXRActivity.getString(R.string.x_text_2));
        } else {
            x_text.setText(cloudXRActivity.getString(R.string.x_text_1) +
                    formatter.format(Math.abs(prevX)) + " " + cloudXRActivity.getString(R.string.x_text_3));
        }

        if (prevY >= 0) {
            y_text.setText(cloudXRActivity.getString(R.string.y_text_0) +
                    formatter.format(prevY) + " " + cloudXRActivity.getString(R.string.y_text_2));
        } else {
            y_text.setText(cloudXRActivity.getString(R.string.y_text_1) +
                    formatter.format(Math.abs(prevY)) + " " + cloudXRActivity.getString(R.string.y_text_3));
        }

        if (prevZ >= 0) {
            z_text.setText(cloudXRActivity.getString(R.string.z_text_0) +
                    formatter.format(prevZ) + " " + cloudXRActivity.getString(R.string.z_text_2));
        } else {
            z_text.setText(cloudXRActivity.getString(R.string.z_text_1) +
                    formatter.format(Math.abs(prevZ)) + " " + cloudXRActivity.getString(R.string.z_text_3));
        }

        // Progress is set before the listeners are attached, so the first labels come from prevX,
        // prevY and prevZ as given, not from the rounded slider position.
        x_slider.setProgress(valueToProgress(prevX));
        y_slider.setProgress(valueToProgress(prevY));
        z_slider.setProgress(valueToProgress(prevZ));

        x_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String newX;
                // Progress 50 is offset 0, the point where valueToProgress(0) lands, so 50 and
                // above counts as the positive direction.
                if (progress >= 50) {
                    newX = cloudXRActivity.getString(R.string.x_text_0) +
                           formatter.format(progressToValue(progress)) + " " +
                           cloudXRActivity.getString(R.string.x_text_2);
                } else {
                    newX = cloudXRActivity.getString(R.string.x_text_1) +
                            formatter.format(Math.abs(progressToValue(progress))) + " " +
                            cloudXRActivity.getString(R.string.x_text_3);
                }

                x_text.setText(newX);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        y_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String newY;
                if (progress >= 50) {
                    newY = cloudXRActivity.getString(R.string.y_text_0) +
                         formatter.format(progressToValue(progress)) + " " +
                         cloudXRActivity.getString(R.string.y_text_2);
                } else {
                    newY = cloudXRActivity.getString(R.string.y_text_1) +
                         formatter.format(Math.abs(progressToValue(progress))) + " " +
                         cloudXRActivity.getString(R.string.y_text_3);
                }

                y_text.setText(newY);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        z_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String newZ;
                if (progress >= 50) {
                    newZ = cloudXRActivity.getString(R.string.z_text_0) +
                            formatter.format(progressToValue(progress)) + " " +
                            cloudXRActivity.getString(R.string.z_text_2);
                } else {
                    newZ = cloudXRActivity.getString(R.string.z_text_1) +
                            formatter.format(Math.abs(progressToValue(progress))) + " " +
                            cloudXRActivity.getString(R.string.z_text_3);
                }

                z_text.setText(newZ);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offset is read from the slider positions, so it carries the slider's step of
                // 0.04, not the exact value passed in.
                cloudXRActivity.setPoseOffset(progressToValue(x_slider.getProgress()),
                                              progressToValue(y_slider.getProgress()),
                                              progressToValue(z_slider.getProgress()));
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cloudXRActivity.resetPoseOffset();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on the activity's poseDialog holding this dialog; closing it does not
                // change any offset.
                cloudXRActivity.poseDialog.dismiss();
            }
        });


        // Cancelable, so back presses and outside taps close it without applying the sliders.
        return new AlertDialog.Builder(cloudXRActivity)
                .setView(view)
                .setCancelable(true)
                .show();
    }

    /**
     * Maps -2 to 0, 0 to 50 and 2 to 100: for 0.5, (0.5 + 2) * 50 / 2 = 62.5, which rounds to 63;
     * a value of 3 gives 125, which the slider clamps to its maximum.
     */
    private static int valueToProgress(float value) {
        return Math.round((value + teleport_step_limit) * 50 / teleport_step_limit);
    }

    /**
     * Inverse of valueToProgress for a 0 to 100 slider: progress 75 gives 0.75 * 2 * 2 - 2 = 1.0,
     * while 63 gives about 0.52, so 0.5 does not come back exactly.
     */
    private static float progressToValue(int progress) {
        return ((progress / 100.0f) * 2 * teleport_step_limit) - teleport_step_limit;
    }
}
