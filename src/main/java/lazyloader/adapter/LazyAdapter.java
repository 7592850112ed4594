/*
 * Backs a list or grid of vault entries (pictures, videos, folders and text files) held as
 * ImageModel objects, building each row with a thumbnail, a shortened name and selection controls.
 * Selection lives on the models themselves: touching a row or its toggle flips isChecked, and
 * getSelectedModel and getSelectedPaths read it back in list order. Each row's popup menu offers
 * share, rename, move, delete and restore. Rename and share act on the files here, while move,
 * delete and restore hand off by position to MoveFileActivity or MainActivity. The static fields
 * layout and isFilledView, and the Utils sizes and paths, are shared with the rest of the program,
 * so layout must be chosen before an adapter is built.
 */
package lazyloader.adapter;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import calculator.applock.ToastUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calculator.Cadenas.ClearCacheService;
import com.calculator.Cadenas.ImageModel;
import com.calculator.Cadenas.MainActivity;
import com.calculator.Cadenas.MoveFileActivity;
import com.calculator.Cadenas.R;
import com.example.albumwisegallary.Utils;

import customAdapters.DialogUnhideListAdapter;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class LazyAdapter extends BaseAdapter {
    /**
     * Static and reassigned by every constructor call, so all instances inflate rows with the
     * inflater of the most recently given activity.
     */
    private static LayoutInflater inflater = null;
    Activity activity;
    /**
     * Held as passed in, not copied: selection flags and renames are written into these same
     * ImageModel objects, so the caller's list sees them.
     */
    ArrayList<ImageModel> items;
    ArrayList<String> names = new ArrayList<String>();
    /**
     * Read once in the constructor to set isGrid. Assign it before constructing the adapter; a
     * later change alters which layout is inflated but not the grid-specific name length and
     * thumbnail size.
     */
    public static int layout = R.layout.raw_item_list;
    boolean isGrid;
    /**
     * Static gate on view reuse: a recycled convertView is used only after some row has been
     * inflated. It is set true on the first inflate and is not reset anywhere in this class.
     */
    public static boolean isFilledView;
    int width = Utils.w;
    int height = Utils.h;
    /**
     * Square thumbnail sizes for list and grid rows, plus a wrap-content size for folder and text
     * icons; all are built in the constructor from the sizes it computes.
     */
    RelativeLayout.LayoutParams params;
    RelativeLayout.LayoutParams paramsGrid;
    RelativeLayout.LayoutParams paramsFolder;
    /**
     * Applied to the selection toggle and the touch overlay on every bind, while the popup icon
     * gets the opposite. The default GONE is browsing mode with the menu icon shown.
     */
    int visibility = View.GONE;
    /**
     * When true, rows get no popup icon and no menu at all, whatever the selection mode.
     */
    boolean hidePopupOptions;

   
    public LazyAdapter(Activity activity, ArrayList<ImageModel> items,
            boolean hidePopupOptions) {

        this.hidePopupOptions = hidePopupOptions;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.items = items;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layout == R.layout.raw_item_grid)
            isGrid = true;
        else
            isGrid = false;

        // Thumbnail sizes scale from a 720-pixel base. With Utils.w at 1080 in the first branch,
        // list thumbnails are 1080*100/720 = 150 and grid thumbnails 1080*134/720 = 201. In the
        // other branch, Utils.h at 720 gives 100 and 114. The results are stored in the shared
        // Utils fields.
        if (!isLandscape(activity.getResources().getConfiguration().orientation)) {
            Utils.targetSize = width * 100 / 720;
            Utils.targetSizeGrid = width * 134 / 720;
        } else {
            Utils.targetSize = height * 100 / 720;
            Utils.targetSizeGrid = height * 114 / 720;
        }
        params = new RelativeLayout.LayoutParams(Utils.targetSize,
                Utils.targetSize);
        paramsGrid = new RelativeLayout.LayoutParams(Utils.targetSizeGrid,
                Utils.targetSizeGrid);
        paramsFolder = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Thumbnails are centred in their parent only when isLandscape reports false; otherwise
        // they keep the default RelativeLayout placement.
        if (!isLandscape(activity.getResources().getConfiguration().orientation)) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            paramsGrid.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The id is just the position, so ids shift whenever items are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A holder is taken from a recycled view's tag. New views are inflated, given their
        // listeners once, and tagged with their holder at the end of this branch.
        if (convertView != null && isFilledView) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(layout, null);
            holder = new ViewHolder();
            isFilledView = true;
            holder.llMain = (LinearLayout) convertView
                    .findViewById(R.id.ll_main);
            // The overlay covers the row in selection mode. On finger-up it reads the position
            // from the tag set at the end of getView and flips that model's flag. The redraw then
            // rebinds the toggle to match. Returning true consumes every touch event, so the row
            // beneath never receives them.
            holder.llMain.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        int pos = (Integer) v.getTag();
                        items.get(pos).setChecked(!items.get(pos).isChecked);

                        notifyDataSetChanged();
                    }
                    return true;
                }
            });
            holder.text = (TextView) convertView
                    .findViewById(R.id.textView1);
            holder.text.setTypeface(calculator.applock.Utils.tf);
            holder.tb = (ToggleButton) convertView
                    .findViewById(R.id.toggleButton1);
            // This listener fires on user taps and also on the programmatic setChecked during
            // binding. In both cases it writes into the model at the position currently tagged on
            // the button.
            holder.tb
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {
                            int pos = (Integer) buttonView.getTag();
                            items.get(pos).setChecked(isChecked);
                        }
                    });
            convertView.setTag(holder);
        }

        // Selection mode is taken from the adapter-wide visibility value, so every row shows the
        // same mode.
        holder.tb.setVisibility(visibility);
        holder.llMain.setVisibility(visibility);
        String name = items.get(position).fileName;
        // Names are cut to 20 characters in lists and 12 in grids, plus "..". For example, a
        // 25-character name in a list shows its first 20 characters followed by "..".
        if (!isGrid) {
            if (name.length() > 20)
                name = name.substring(0, 20) + "..";
        } else {
            if (name.length() > 12)
                name = name.substring(0, 12) + "..";
        }
        holder.text.setText(name);
        // These views are looked up again on every bind instead of being kept from the first
        // inflate.
        holder.imageView = (ImageView) convertView
                .findViewById(R.id.imageButton1);
        holder.ivMask = (ImageView) convertView.findViewById(R.id.ivMask);
        holder.ivPopup = (ImageView) convertView.findViewById(R.id.iv_popup);
        
        holder.ivPopup.setVisibility(visibility == View.GONE ? View.VISIBLE : View.GONE);
        // A new listener is attached on each bind so that it captures this bind's position; a
        // recycled row's icon then acts on the item it currently shows.
        if(!hidePopupOptions){
        holder.ivPopup.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showPopup(v, position);
            }
            
           
            
            // Builds a fresh popup menu for one item. Each menu entry first dismisses the window
            // and then works on the captured model or position.
            private void showPopup(final View anchor,final int position) {
                final PopupWindow window = new PopupWindow(activity);
                final ImageModel model = (ImageModel) getItem(position);
                View v = activity.getLayoutInflater().inflate(R.layout.pop_menu_item, null);
                // Sharing is offered only for entries flagged isFile; for folders the share entry
                // is hidden.
                if(model.isFile)
                {
                    v.findViewById(R.id.item_share).setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            window.dismiss();
                            confirmShare(model);
                            
                        }
                    });
                }
                else
                {
                    v.findViewById(R.id.item_share).setVisibility(View.GONE);
                }
                v.findViewById(R.id.item_rename).setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        window.dismiss();
                        
                        // The rename dialog reuses the custom_dialog layout, showing its rename
                        // action and hiding its create action. For files the field is prefilled
                        // with the current name without its extension.
                        final Dialog di = new Dialog(activity, R.style.CustomDialogTheme);
                        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflator.inflate(R.layout.custom_dialog, null);
                        TextView tv = (TextView) view.findViewById(R.id.textView1);
                        tv.setTypeface(calculator.applock.Utils.tf);
                        tv.setText("Rename");
                        view.findViewById(R.id.rlRename).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.rlCreate).setVisibility(View.GONE);
                        RelativeLayout cancel = (RelativeLayout) view.findViewById(R.id.rlCancel);
                        final EditText name = (EditText) view.findViewById(R.id.editText1);
                        String fname="";
                        if(model.isFile)
                        {
                            name.setHint("Enter file name");
                            fname = ""+model.fileName;
                            // The extension is cut off for editing and added back from the old
                            // name on save. A file name with no dot is shown whole.
                            fname = FilenameUtils.removeExtension(fname);
                        }
                        else
                        {
                            fname = ""+model.fileName;
                        }
                        name.setText(fname);
                        try{
                            name.setSelection(fname.length());
                        }catch (Exception e) {
                        }
                        name.setTypeface(calculator.applock.Utils.tf);
                        view.findViewById(R.id.rlRename).setOnClickListener(new OnClickListener() {
                            
                            @Override
                            public void onClick(View clickedView) {
                                
                                // The confirm button is disabled at once to block repeated taps.
                                // Every path that leaves the dialog open turns it back on, and the
                                // successful paths dismiss the dialog instead.
                                clickedView.setClickable(false);
                                File f = new File(model.path);
                                String oldName = f.getName();
                                String gotName = name.getText().toString();
                                String ext ="";
                                if(gotName.length()>0){
                                    // The extension is re-attached from the old file name, never
                                    // from the typed text. For example, "photo.jpg" renamed to
                                    // "trip" becomes "trip.jpg", and "a.b.c" keeps ".c".
                                    // Directories and names without a dot get nothing added.
                                    if(!f.isDirectory() && oldName.contains(".")){
                                        ext = "."+oldName.substring(oldName.lastIndexOf(".")+1, oldName.length());
                                    }
                                    
                                    
                                    // The renamed entry stays in the same parent directory; only
                                    // the last path segment changes.
                                    File newFile = new File(f.getParent()+"/"+gotName+ext);
                                    
                                    // An existing file or folder with the target name stops the
                                    // rename, with a message, and the dialog stays open.
                                    if(!newFile.exists())
                                    {
                                        // A rename that did not happen leaves the model and the
                                        // dialog as they are.
                                        if (!f.renameTo(newFile)) {
                                            ToastUtils.show(activity, "Rename failed");
                                            clickedView.setClickable(true);
                                            return;
                                        }
                                        // After a successful rename the model gets the new name,
                                        // including the extension, and the new absolute path, so
                                        // later menu actions on this row use the renamed file.
                                        if (model.isFile) 
                                        {
                                            model.fileName = gotName+ext;
                                            model.path = newFile.getAbsolutePath();

                                            di.dismiss();
                                            notifyDataSetChanged();
                                        } 
                                        else 
                                        {
                                            f.delete();
                                            
                                            model.fileName = gotName+ext;
                                            // The new path is taken whole: a folder name such as
                                            // "1" also occurs in the vault's own path.
                                            model.path = newFile.getAbsolutePath();

                                            di.dismiss();
                                            notifyDataSetChanged();
                                        }
                                        
                                    }
                                    else
                                    {
                                        ToastUtils.show(activity, "Name already exists. try another name");
                                        clickedView.setClickable(true);
                                    }
                                    
                                }
                                else
                                {
                                    ToastUtils.show(activity, "Enter Some name first.");
                                    clickedView.setClickable(true);
                                }
                            }
                        });
                        cancel.setOnClickListener(new OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                di.dismiss();
                            }
                        });
                        di.setContentView(view);
                        di.show();
                        
                    }
                });
                // Moving is handed to MoveFileActivity with the file's path. Its result returns to
                // the activity under the request code MainActivity.MOVE_FILES.
                v.findViewById(R.id.item_move).setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        window.dismiss();
                        Intent it= new Intent(activity,MoveFileActivity.class);
                        it.putExtra("filePath", model.path);
                        activity.startActivityForResult(it, MainActivity.MOVE_FILES);
                    }
                });
                v.findViewById(R.id.item_delete).setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        window.dismiss();
                        // Deletion needs a confirm tap in a separate dialog; the list itself is
                        // updated by the activity's method, which gets only the position.
                        final Dialog d = new Dialog(activity, R.style.CustomDialogTheme);
                        final View v2 = activity.getLayoutInflater().inflate(
                                R.layout.delete_dialog, null);
                        d.setContentView(v2);
                        // The activity is cast to MainActivity only when the user confirms, so an
                        // adapter built with another activity fails at this point.
                        v2.findViewById(R.id.rlConfirm).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ((MainActivity) activity).deleteSingleFileMethod(position);
                                d.dismiss();
                            }
                        });
                        v2.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                d.dismiss();

                            }
                        });
                        d.show();
                        
                        
                    }
                });
                
                v.findViewById(R.id.item_restore).setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        window.dismiss();
                        
                        // The internal destination falls back to the app-named folder at the
                        // external storage root when no directory has been set yet.
                        if (Utils.appDirPath == null) {
                            Utils.appDirPath = Environment.getExternalStorageDirectory() + "/"
                                    + activity.getResources().getString(R.string.app_name);
                        }

                        // Labels and destination paths are kept as parallel lists, so the tapped
                        // index in the chooser selects the matching path.
                        ArrayList<String> options = new ArrayList<String>();
                        final ArrayList<String> paths = new ArrayList<String>();

                        options.add("Calculator folder (internal memory)");
                        paths.add("" + Utils.appDirPath);

                        // A second entry from getExternalFilesDirs is taken as a removable card;
                        // with only one storage volume, only the internal option is offered.
                        File[] aDirArray = ContextCompat.getExternalFilesDirs(activity, "Calculator");

                        if (aDirArray != null) {
                            if (aDirArray.length > 1) {

                                File sdcard = new File(aDirArray[1], "");
                                String extSdCard = sdcard.getAbsolutePath();
                                // Stripping the app-specific part turns
                                // "<card>/Android/data/<package>/files/Calculator" into
                                // "<card>/Calculator", a folder in the card's root.
                                extSdCard = extSdCard.replace("/Android/data/" + activity.getPackageName()
                                        + "/files", "");

                                // If the strip did not match and the package name is still in the
                                // path, the card option is left out.
                                if (!extSdCard.contains(activity.getPackageName())) {
                                    options.add("Calculator folder (external sdcard)");
                                    paths.add(extSdCard);
                                }

                            }
                        }
                        final Dialog di = new Dialog(activity, R.style.CustomDialogTheme);
                        LayoutInflater inflator = activity.getLayoutInflater();
                        View view = inflator.inflate(R.layout.dialog_restore_chooser, null);
                        TextView title = (TextView) view.findViewById(R.id.textView1);
                        title.setTypeface(calculator.applock.Utils.tf);
                        ListView lvDest = (ListView) view.findViewById(R.id.lvDirs);
                        DialogUnhideListAdapter madapter = new DialogUnhideListAdapter(options, paths,
                                activity);
                        lvDest.setAdapter(madapter);
                        lvDest.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                                di.dismiss();
                                // The chosen destination goes into the shared Utils.appDirPath,
                                // where it stays set after this dialog. The restore call gets only
                                // the position, so the folder is set and created before that call
                                // is made.
                                Utils.appDirPath = paths.get(pos);

                                if (Utils.appDirPath == null) {
                                    Utils.appDirPath = Environment.getExternalStorageDirectory() + "/"
                                            + activity.getResources().getString(R.string.app_name);
                                }
                                // mkdirs also creates any missing parent folders; its result is
                                // not checked.
                                File f = new File(Utils.appDirPath);
                                if (!f.exists()) {

                                    f.mkdirs();
                                }

                                ((MainActivity) activity).RestoreSingleFileMethod(position);
                            }
                        });

                        di.setContentView(view);
                        di.show();
                    }
                });
                
                // Focusable plus outside-touchable lets a tap elsewhere close the menu. The width
                // is 150dp in pixels, and the menu opens 10 px to the right of the icon and 100 px
                // above the bottom edge of the icon.
                window.setContentView(v);
                window.setHeight(LayoutParams.WRAP_CONTENT);
                window.setBackgroundDrawable(new BitmapDrawable());
                window.setOutsideTouchable(true);
                window.setFocusable(true);
                window.setWidth((int)calculator.applock.Utils.convertDpToPixel(150.0f, activity));
                window.showAsDropDown(anchor, 10, -100);
            }
        });
        }
        else
        {
            holder.ivPopup.setVisibility(View.GONE);
        }
        
        // The border is set here first; video rows then replace it with the green border, so
        // NeedBorder has no visible effect on videos.
        if (items.get(position).NeedBorder == false)
            ((RelativeLayout) holder.imageView.getParent())
                    .setBackgroundResource(0);
        else
            ((RelativeLayout) holder.imageView.getParent())
                    .setBackgroundResource(R.drawable.borderxml);

        String path = items.get(position).path;
        int type = items.get(position).type;

        // Videos get the square thumbnail size plus a play-mask overlay. Glide loads a frame from
        // the file path and falls back to error_video while loading or on failure.
        if (type == Utils.VIDEO_TYPE) {
            if (!isGrid)
                holder.imageView.setLayoutParams(params);
            else
                holder.imageView.setLayoutParams(paramsGrid);

            holder.ivMask.setVisibility(View.VISIBLE);
            ((RelativeLayout) holder.imageView.getParent())
                    .setBackgroundResource(R.drawable.green_borderxml);

            holder.ivMask.setImageResource(R.drawable.video_thumb);

            Glide.with(activity).load(path).centerCrop().crossFade()
                    .placeholder(R.drawable.error_video)
                    .error(R.drawable.error_video).into(holder.imageView);

        } else if (type == Utils.FILE_TYPE) {
            // Folders load no file: the icon is supplied as the placeholder and sized by
            // paramsFolder to wrap its content. The grid uses its own icon variant.
            holder.ivMask.setVisibility(View.GONE);
            holder.imageView.setLayoutParams(paramsFolder);
            if (!isGrid)
                Glide.with(activity).load("").dontAnimate()
                        .placeholder(R.drawable.folder_icon)
                        .into(holder.imageView);
            else
                Glide.with(activity).load("").dontAnimate()
                        .placeholder(R.drawable.folder_icon_grid)
                        .into(holder.imageView);

        } else if (type == Utils.IMAGE_TYPE) {

            holder.ivMask.setVisibility(View.GONE);
            if (!isGrid)
                holder.imageView.setLayoutParams(params);
            else
                holder.imageView.setLayoutParams(paramsGrid);

            // Pictures are centre-cropped into the square size. DiskCacheStrategy.NONE keeps Glide
            // from writing the decoded images to its disk cache.
            Glide.with(activity).load(path)
                    .placeholder(R.drawable.error_image).centerCrop()
                    .error(R.drawable.error_image)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(holder.imageView);

        } else if (type == Utils.TEXT_TYPE) {

            // Text files are drawn like folders, with a fixed icon from the placeholder at
            // wrap-content size.
            holder.ivMask.setVisibility(View.GONE);
            holder.imageView.setLayoutParams(paramsFolder);
            if (!isGrid)
                Glide.with(activity).load("").dontAnimate()
                        .placeholder(R.drawable.text_icon)
                        .into(holder.imageView);
            else
                Glide.with(activity).load("").dontAnimate()
                        .placeholder(R.drawable.text_icon_grid)
                        .into(holder.imageView);

        }

        // Tags are set before setChecked because setChecked fires the toggle listener. If the
        // order were reversed, a recycled row would write this item's state into the item it
        // showed before.
        holder.tb.setTag(position);
        holder.llMain.setTag(position);
        holder.tb.setChecked(items.get(position).isChecked);

        return convertView;
    }

    /**
     * Only stores the mode; rows pick it up the next time they are bound.
     */
    public void setVisible(int visibility) {
        this.visibility = visibility;
    }

    /**
     * Clears the flags on the models but does not refresh the list; rows still show checks until
     * the next redraw.
     */
    public void clearSelection() {

        for (ImageModel im : items) {
            im.isChecked = false;
        }
    }

    /**
     * Returns the selected model objects themselves, in list order; an empty list when nothing is
     * checked.
     */
    public ArrayList<ImageModel> getSelectedModel() {
        ArrayList<ImageModel> model = new ArrayList<ImageModel>();
        for (ImageModel im : items) {
            if (im.getchecked())
                model.add(im);
        }
        return model;
    }
    /**
     * Same selection test as getSelectedModel, collecting only each checked model's path.
     */
    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> paths = new ArrayList<String>();
        for (ImageModel im : items) {
            if (im.getchecked())
                paths.add(im.path);
        }
        return paths;
    }

    /**
     * Marks one item checked without redrawing, for use before the next bind. An out-of-range
     * position throws.
     */
    public void setItemSelected(int position) {
        items.get(position).setChecked(true);
    }

    /**
     * Returns true only for the value of Surface.ROTATION_180. Every other value, including
     * unknown ones, gives false.
     */
    private boolean isLandscape(int rotation) {

        switch (rotation) {

        case Surface.ROTATION_0:
            return false;

        case Surface.ROTATION_90:
            return false;

        case Surface.ROTATION_180:
            return true;

        case Surface.ROTATION_270:
            return false;

        default:
            return false;
        }
    }

    /**
     * Caches the row's views on the inflated view's tag so that a recycled row can be rebound
     * without new listeners.
     */
    private class ViewHolder {
        ImageView imageView;
        TextView text;
        ToggleButton tb;
        ImageView ivMask;
        LinearLayout llMain;
        ImageView ivPopup;
    }
    /**
     * Asks before a file leaves the vault. On confirm, files over 200 MB get a limit dialog; all
     * others are passed to shareItem. The Material alert theme is used from Lollipop on.
     */
    private void confirmShare(final ImageModel model) {

        AlertDialog confirmDialog;
        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(activity);
        }
        
        builder.setTitle("Confirm");

        // The label is "Video" for VIDEO_TYPE, "Picture" for IMAGE_TYPE and "Text File" for any
        // other type.
        builder.setMessage("Share " + (model.type == Utils.VIDEO_TYPE? "Video" : (model.type == Utils.IMAGE_TYPE? "Picture": "Text File"))  + " outside locker? Locker will close during share.");

        builder.setPositiveButton("SHARE", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                long totalLength = 0;

                File f = new File(model.path);

                totalLength += f.length();

                // Integer division in whole megabytes: a 200.9 MB file counts as 200 and may be
                // shared, while a 201 MB file is refused. A missing file has length 0 and passes
                // the check.
                long fileSizeInMb = totalLength / (1024 * 1024);

                if (fileSizeInMb > 200) {

                    // The limit notice reuses the delete dialog layout, relabelling its confirm
                    // button "OK" and hiding cancel.
                    final Dialog limitDialog = new Dialog(activity, R.style.CustomDialogTheme);
                    final View limitView = activity.getLayoutInflater().inflate(R.layout.delete_dialog, null);
                    limitDialog.setContentView(limitView);
                    TextView title = (TextView) limitView.findViewById(R.id.textView1);
                    title.setText("Size Limit!!!!");
                    TextView message = (TextView) limitView.findViewById(R.id.tv_dialogText);
                    message.setText("sorry, you can not share more than 200 MB of file from locker at a time. \nyou tried to share " + fileSizeInMb + " MB file");

                    TextView delete = (TextView) limitView.findViewById(R.id.tvDelete);
                    delete.setText("OK");
                    limitView.findViewById(R.id.rlCancel).setVisibility(View.GONE);

                    limitView.findViewById(R.id.rlConfirm).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            limitDialog.dismiss();

                        }
                    });

                    limitDialog.show();

                } else {
                    shareItem(model.path);
                }

            }

        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        confirmDialog = builder.create();
        confirmDialog.show();

    }
    
    /**
     * Copies the file into a hidden folder under the app's external data directory on a background
     * thread, then offers the copy to other apps through a chooser. The vault file itself is never
     * handed out.
     */
    public void shareItem(final String filePath) {
        
        File dstDir = new File(Environment.getExternalStorageDirectory()+"/Android/data/" + activity.getPackageName() + "/.noMedia");
        if (!dstDir.exists()) {
            dstDir.mkdirs();
        }
        // The copy keeps the original file name, so sharing a file with the same name again
        // overwrites the earlier copy.
        final String opPath = dstDir.getAbsolutePath() + "/" +  new File(filePath).getName();
        
        new AsyncTask<Void, Void, Void>()
        {
            // Fixed request code for the cleanup PendingIntent, so every share produces an equal
            // PendingIntent.
            protected static final int REQ_DELETE = 520;
            ProgressDialog pd;
            boolean failed;

            protected void onPreExecute()
            {
                // A non-cancelable progress dialog blocks the screen until the copy finishes.
                pd  = new ProgressDialog(activity);
                
                pd.setCancelable(false);
                pd.setMessage("preparing...");
                pd.show();
            }
            // A failed copy is logged and marked, and onPostExecute then shares nothing.
            protected Void doInBackground(Void... params)
            {
                try {
                    FileUtils.copyFile(new File(filePath), new File(opPath));
                } catch (IOException e1) {
                    e1.printStackTrace();
                    failed = true;
                }
                
                return null;
            };

            protected void onPostExecute(Void result)
            {

                try{
                    // schedule removal of the temporary shared copy
                    AlarmManager am=(AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
                    Intent serviceIntent= new Intent(activity,ClearCacheService.class);
                    PendingIntent pi =PendingIntent.getService(activity, REQ_DELETE, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Because FLAG_UPDATE_CURRENT and the fixed request code give an equal
                    // PendingIntent, each share replaces the pending alarm. Cleanup runs 300000 ms
                    // (five minutes) after the most recent share. This happens even when the copy
                    // failed.
                    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+5 * 60 * 1000, pi);
                    
                    pd.dismiss();
                    // The dialog is closed before the failure check, so a failed copy ends with
                    // only the message.
                    if (failed) {
                        ToastUtils.show(activity, "Share failed");
                        return;
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);

                    // The type follows the file's extension, e.g. video/mp4 or text/plain.
                    String type = URLConnection.guessContentTypeFromName(opPath);
                    // An extension that the JDK's name map does not recognise gives null, and the
                    // intent then falls back to the wildcard type.
                    shareIntent.setType(type != null ? type : "*/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(opPath)));
                    
                    activity.startActivity(Intent.createChooser(shareIntent, "Share image using"));
                
                }
                catch (Exception e) {
                }

            }
        }.execute();
    
   }
}
