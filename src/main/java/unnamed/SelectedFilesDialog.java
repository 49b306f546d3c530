/*
 * Bottom-sheet dialog listing the current selection from SelectionManager, with a summary line of
 * total size and item count. show builds the view, binds a SelectedFileAdapter to the selected
 * items and registers an observer. Whenever the adapter reports a change, the observer either
 * dismisses the dialog once the selection is empty or recomputes the summary. The size is summed
 * on a background thread and the text set back on the main thread; dismissing the dialog
 * unregisters the observer.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanmevia.shareit.App;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.adapter.MyLinearLayoutManager;
import com.lanmevia.shareit.adapter.SelectedFileAdapter;
import com.lanmevia.shareit.bean.FolderListItem;
import com.lanmevia.shareit.view.ExpandedBottomSheetDialog;

import java.io.File;

public class SelectedFilesDialog implements DialogInterface.OnDismissListener {
  private ExpandedBottomSheetDialog dialog;
  private SelectedFileAdapter adapter;
  private SelectionCountObserver observer;

  public void show(Activity context) {
    dialog = new ExpandedBottomSheetDialog(context);
    View contentView = View.inflate(context, R.layout.selected, null);

    TextView infoView = (TextView) contentView.findViewById(R.id.info);
    // Clearing the selection also closes the sheet, which in turn runs onDismiss.
    contentView.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View view) {
        SelectionManager.getInstance().clear();
        dialog.dismiss();
      }
    });

    RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerview);
    recyclerView.setLayoutManager(new VerticalLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    recyclerView.addItemDecoration(new BottomSpaceDecoration(12));
    adapter = new SelectedFileAdapter(context);
    adapter.setItems(SelectionManager.getInstance().getItems());
    observer = new SelectionCountObserver(infoView, this);
    adapter.registerAdapterDataObserver(observer);
    recyclerView.setAdapter(adapter);

    // The summary is filled asynchronously, so the sheet may appear before its text is set.
    updateSizeText(infoView, context);

    dialog.setContentView(contentView);
    dialog.setOnDismissListener(this);
    // A dialog cannot be shown on a finishing or destroyed activity, so in that case it is built
    // but not shown.
    if (!context.isFinishing() && !context.isDestroyed()) {
      dialog.show();
    }

  }

  private void updateSizeText(final TextView textView, final Context c) {
    App.getInstance().runInBackground(new Runnable() {
      @Override
      public void run() {
        long size = 0L;
        for (Item e: SelectionManager.getInstance().getItems()) {
          // Folder items are sized through FileTypeUtils; for other items a key naming a regular
          // file counts that file's length, and any other key is sized as a path, such as a
          // directory.
          if (e instanceof FolderListItem) {
            FolderListItem filtered = (FolderListItem) e;
            size += FileTypeUtils.getTotalSize(filtered);
          } else {
            String path = e.getKey();
            File file = new File(path);
            if (file.isFile()) {
              size += file.length();
            } else {
              size += FileUtils.getPathSize(path);
            }
          }
        }
        final long totalSize = size;
        App.getInstance().runOnMainThread(new Runnable() {
          @Override
          public void run() {
            LocaleUtil.getLocale(LocaleUtil.getLanguageIndex(c)).getLanguage();
            String text = null;
            try{
              // The format string gets the formatted total size and the number of items in the
              // adapter, 0 when it has no list.
              text = c.getString(R.string._of_, FileUtils.formatSize(totalSize), adapter.getItems() == null ? 0 : adapter.getItems().size());
            }catch(Exception e){
              e.printStackTrace();
              // retry with the arguments in the other order
              try{
                text = c.getString(R.string._of_,  adapter.getItems() == null ? 0 : adapter.getItems().size(),FileUtils.formatSize(totalSize));
              }catch(Exception e1){
                e1.printStackTrace();
              }
            }

            textView.setText(text);
          }
        });
      }
    });
  }

  public void dismiss() {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    // Stops change callbacks reaching a dialog that is gone; this runs on every dismissal, whether
    // from the clear button, the observer or the user.
    adapter.unregisterAdapterDataObserver(observer);
    observer = null;
  }

  static class SelectionCountObserver extends RecyclerView.AdapterDataObserver {
    private TextView infoView;
    private SelectedFilesDialog owner;
    public SelectionCountObserver(TextView textView, SelectedFilesDialog dialog) {
      super();
      this.infoView = textView;
      this.owner = dialog;
    }

    @Override
    public void onChanged() {
      // Checks the selection itself rather than the adapter, so an emptied selection closes the
      // sheet.
      if (SelectionManager.getInstance().getItems().size() == 0) {
        owner.dismiss();
      } else {
        owner.updateSizeText(infoView, infoView.getContext());
      }
    }
  }

  /**
   * Adds nothing to MyLinearLayoutManager and only forwards its constructor arguments.
   */
  static class VerticalLayoutManager extends MyLinearLayoutManager {
    public VerticalLayoutManager(Context ctx, int orientation, boolean reverseLayout) {
      super(ctx, orientation, reverseLayout);
    }
  }
}
