package app.rules.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AddRuleActivity;
import com.quavotec.pireminder.model.DriveAttachment;
import com.squareup.picasso.Picasso;

import java.util.List;

import app.ui.AttachmentListFragment;

/**
 * The attachments of a rule as tiles with the Drive thumbnail of each file. A tap opens the file
 * on Drive. In the reminder editor (AddRuleActivity) each one can also be removed. The mode comes
 * from the fragment's arguments; the callers pass 0, and every mode shows the same tiles.
 */
public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {
    private final Context context;
    private final AttachmentListFragment fragment;
    private final List<DriveAttachment> attachments;

    public AttachmentAdapter(Context context, AttachmentListFragment fragment, List<DriveAttachment> attachments, int mode) {
        this.context = context;
        this.fragment = fragment;
        this.attachments = attachments;
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final DriveAttachment attachment = attachments.get(position);
        Picasso.get()
                .load("https://drive.google.com/thumbnail?id=" + Uri.encode(attachment.getFileId()))
                .placeholder(R.drawable.ic_attachment)
                .error(R.drawable.ic_attachment)
                .into(holder.image);

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://drive.google.com/open?id=" + Uri.encode(attachment.getFileId())));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                }
            }
        });

        if (!(fragment.getActivity() instanceof AddRuleActivity)) {
            holder.remove.setVisibility(View.GONE);
            holder.remove.setOnClickListener(null);
        } else {
            holder.remove.setVisibility(View.VISIBLE);
            holder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = attachments.indexOf(attachment);
                    if (index < 0) {
                        return;
                    }
                    attachments.remove(index);
                    notifyItemRemoved(index);
                }
            });
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView remove;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.attachment_image);
            remove = itemView.findViewById(R.id.attachment_remove);
        }
    }
}
