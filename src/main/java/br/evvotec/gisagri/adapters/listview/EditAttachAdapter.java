/*
 * Lists the attachments of an ArcGIS feature for editing, mixing stored Attachment objects and
 * local File objects in one list. Each bind shows a thumbnail, the name and a remove button that
 * asks for confirmation before removing the item. A stored attachment is deleted from the feature
 * first and leaves the list when that call completes, while a local file simply leaves the list.
 * The addAttachment overloads append items, and saveAttachment later sends every File in the list
 * to the feature as a new attachment.
 */
package br.evvotec.gisagri.adapters.listview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.FileManager;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.ArcGISFeature;
import com.esri.arcgisruntime.data.Attachment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;

public class EditAttachAdapter extends RecyclerView.Adapter<EditAttachAdapter.AttachsViewHolder>{

    /**
     * Untyped on purpose of holding both Attachment and File items; any other non-null type fails
     * the File cast in binding, which the catch there logs.
     */
    private ArrayList attachments;
    private Context context;
    private Class type;
    private ArcGISFeature feature;

    public EditAttachAdapter(Context context, ArcGISFeature feature, ArrayList attachments){
        this.context = context;
        this.feature = feature;
        this.attachments = attachments;
    }

    @Override
    public AttachsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View linha = LayoutInflater.from(context).inflate(R.layout.item_list_edit_attachs, null);
        return new AttachsViewHolder(linha);
    }

    @Override
    public void onBindViewHolder(AttachsViewHolder holder, final int position) {
        // Any failure while building a row is logged, and the row is left cleared or partly bound.
        try{
            // Image, name and remove handler are cleared first because the holder may be recycled;
            // without this, a row could briefly show or act on the previous item.
            Bitmap attachmentBitmap = null;
            holder.imvwAnexo.setImageBitmap(null);
            holder.txvwNomeAnexo.setText("");
            holder.bttnRemoverAnexo.setOnClickListener(null);
            final Object attachmentObject = attachments.get(position);
            // The tag records which object this holder is showing now, so the asynchronous
            // thumbnail callback can check it is still current.
            holder.imvwAnexo.setTag(attachmentObject);
            if(attachmentObject instanceof Attachment) {
                final Attachment attachment = (Attachment) attachmentObject;
                final ListenableFuture<InputStream> dataFuture = attachment.fetchDataAsync();
                dataFuture.addDoneListener(() -> {
                    try {
                        // Identity check: if the holder was rebound to another item before the
                        // data arrived, the tag differs and the late thumbnail is dropped instead
                        // of landing on the wrong row.
                        if (holder.imvwAnexo.getTag() == attachment) {
                            final InputStream inputStream = dataFuture.get();
                            holder.imvwAnexo.setImageBitmap(FileManager.createThumbnail(inputStream));
                        }
                    } catch (Exception e) {
                        Log.e("EditAttachAdapter", "onBindViewHolder", e);
                    }
                });
                holder.txvwNomeAnexo.setText(attachment.getName());
                holder.bttnRemoverAnexo.setOnClickListener( attachs -> {
                    DialogUtils.showConfirmDialog(context, "GISagri", context.getResources().getString(R.string.deseja_deletar_anexo),
                            context.getResources().getString(R.string.label_sim),
                            (dialog, which) -> {
                                // The row leaves the list only from the done listener of the
                                // feature's delete call, so the list changes after the delete call
                                // completes.
                                feature.deleteAttachmentAsync(attachment).addDoneListener(() -> {
                                    attachments.remove(position);
                                    notifyDataSetChanged();
                                });
                            },
                            context.getResources().getString(R.string.label_nao),
                            null);
                });
            }else if(attachmentObject != null){
                final File attachment = (File) attachmentObject;
                // Local files get their thumbnail synchronously during binding, unlike stored
                // attachments, whose data is fetched asynchronously.
                attachmentBitmap = FileManager.createThumbnail(attachment);
                holder.imvwAnexo.setImageBitmap(attachmentBitmap);
                holder.txvwNomeAnexo.setText(attachment.getName());
                holder.bttnRemoverAnexo.setOnClickListener( attachs -> {
                    DialogUtils.showConfirmDialog(context, "GISagri", context.getResources().getString(R.string.deseja_deletar_anexo),
                            context.getResources().getString(R.string.label_sim),
                            (dialog, which) -> {
                                // A local file was never added to the feature, so taking it out of
                                // the list is all that removal needs.
                                attachments.remove(position);
                                notifyDataSetChanged();
                            },
                            context.getResources().getString(R.string.label_nao),
                            null);
                });
            }
        }catch(Exception e){
            Log.e("EditAttachAdapter", "onBindViewHolder", e);
        }
    }

    @Override
    public int getItemCount() {
        // Expects a non-null list; the constructor stores whatever list it is given.
        return attachments.size();
    }

    class AttachsViewHolder extends RecyclerView.ViewHolder{

        ImageView imvwAnexo;
        TextView txvwNomeAnexo;
        Button bttnRemoverAnexo;

        AttachsViewHolder(View itemView) {
            super(itemView);

            imvwAnexo = itemView.findViewById(R.id.imvwAnexo);
            txvwNomeAnexo = itemView.findViewById(R.id.txvwNomeAnexo);
            bttnRemoverAnexo = itemView.findViewById(R.id.bttnRemoverAnexo);
        }
    }

    /**
     * The two overloads limit what callers add to the two types that binding and saving
     * understand.
     */
    public void addAttachment(Attachment attachment){
        attachments.add(attachment);
        notifyDataSetChanged();
    }

    public void addAttachment(File attachment){
        attachments.add(attachment);
        notifyDataSetChanged();
    }

    public void saveAttachment(){
        try {
            // only local files still need to be uploaded; existing attachments are skipped
            for (Object attach : attachments) {
                if (attach instanceof File) {
                    File file = (File)attach;
                    String fileName = file.getName();
                    // The content type is guessed from the file name by the platform's map; for an
                    // unknown extension getContentTypeFor returns null.
                    FileNameMap fileNameMap = URLConnection.getFileNameMap();
                    String contentType = fileNameMap.getContentTypeFor(file.getAbsolutePath());
                    byte[] imageBytes = FileManager.getbytes(file);
                    // The returned future is not kept, so saveAttachment returns as soon as the
                    // uploads are started.
                    feature.addAttachmentAsync(imageBytes, contentType, fileName);
                }
            }
        } catch (IOException e) {
            // An IOException while reading any file ends the loop, so files after it in the list
            // are not sent.
            e.printStackTrace();
        }
    }
}
