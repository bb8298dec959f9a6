/*
 * Lists the image attachments answered for one workflow question, with a thumbnail and a remove
 * button in each row. Each WorkflowResposta holds a file path in getResposta. That path is used
 * both to load a 128x128 thumbnail and to open the full file in an external viewer through a
 * FileProvider URI. The question's properties map supplies optional limits: "maxFilesize", in
 * megabytes, is checked by validaAnexo before adding, and "maxFiles" is used after a removal to
 * enable or disable the add-attachment layout.
 */
package br.evvotec.gisagri.adapters.listview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Workflow.WorkflowFormData;
import br.evvotec.gisagri.models.Workflow.WorkflowResposta;
import br.evvotec.gisagri.utils.ColorUtils;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.ImageUtils;
import br.evvotec.gisagri.utils.ResourcesUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecyclerviewAttachmentAdapter extends RecyclerView.Adapter<RecyclerviewAttachmentAdapter.MyViewHolder> {
    private final static String TAG = "RecyclerviewAttachmentAdapter";

    /**
     * Holds the list object the caller passes in, so additions and removals here change that list
     * directly.
     */
    List<WorkflowResposta> anexos = new ArrayList<>();
    Context context;
    private LinearLayout lnltAddAnexo;
    private WorkflowFormData questao;

    public RecyclerviewAttachmentAdapter(List<WorkflowResposta> anexos, Context applicationContext, LinearLayout lnltAddAnexo, WorkflowFormData questao) {
        this.anexos = anexos;
        this.context = applicationContext;
        this.lnltAddAnexo = lnltAddAnexo;
        this.questao = questao;
    }

    /**
     * Tags the answer with the question's field and inserts it at index 0, so the newest
     * attachment is shown first. It does not notify the adapter; the caller refreshes the view.
     */
    public void addAnexo(WorkflowResposta anexo){
        anexo.setIdQuestao(questao.getField());
        this.anexos.add(0, anexo);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        Button button;

        public MyViewHolder(View view) {
            super(view);

            imageView = (ImageView) view.findViewById(R.id.imageview);
            button = (Button) view.findViewById(R.id.bttnRemoverAnexo);
        }
    }

    public void refreshAttachButton(){
        }

    /**
     * Returns false for a file with length 0, and when "maxFilesize" cannot be parsed. When
     * "maxFilesize" is present, it also returns false unless the limit is positive and at least
     * the file's size in whole megabytes. With no "maxFilesize" key, any non-empty file is
     * accepted.
     */
    public boolean validaAnexo(File file){

        long initialFileSize = file.length();
        if(initialFileSize <= 0 )
            return false;

        try {

            if( questao.getProperties().containsKey("maxFilesize")  ){
                long maxfileSize = Integer.parseInt(questao.getProperties().get("maxFilesize"));

                // Integer division truncates: 5,767,168 bytes is 5,632 KB and then 5 MB, so a file
                // of about 5.5 MB passes a limit of 5.
                long finalFileSize = file.length() / 1024 / 1024;

                return maxfileSize > 0 && maxfileSize >= finalFileSize;
            }

            return true;

        } catch (NumberFormatException e) {
            e.printStackTrace();
            ExceptionManager.writeLog(TAG,"validaAnexo", e);
        }

        return false;
    }

    /**
     * Returns 0 when the key is absent. A non-numeric value lets NumberFormatException propagate
     * from here, unlike in validaAnexo.
     */
    public long getMaxFileSize(){

        if( questao.getProperties().containsKey("maxFilesize")  ){
            return Integer.parseInt(questao.getProperties().get("maxFilesize"));
        }
        return 0;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_attachment_item, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {

        try {
            ImageUtils.setImageViewFromPath(holder.imageView, anexos.get(position).getResposta(), 128,128);
        } catch (IOException e) {
            ExceptionManager.writeLog(TAG, "onBindViewHolder", e);
        }

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    // The authority is the package name plus ".provider" and must match a
                    // FileProvider declared for the app. FLAG_GRANT_READ_URI_PERMISSION lets the
                    // receiving viewer read the file through that URI. Any failure, such as no app
                    // able to handle the intent, is logged and shown as a short error toast.
                    Uri apkURI =  FileProvider.getUriForFile(context,
                            context.getApplicationContext()
                                    .getPackageName() + ".provider", new File(anexos.get(position).getResposta()));

                    intent.setDataAndType(apkURI, "image/*");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    context.startActivity(intent);
                } catch (Exception e) {
                    ExceptionManager.writeLog(getClass().getName(), "onBindViewHolder > setOnClickListener ", e);
                    Toast.makeText(context, R.string.dlg_error, Toast.LENGTH_SHORT).show();
                }
            }
        });

        try {
            // Tints the remove button's compound drawables white; a failure is only logged, so the
            // row still binds.
            ColorUtils.colorizeDrawables(holder.button.getCompoundDrawables() , ResourcesUtil
                    .getColorFromResources(R.color.white));
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "onBindViewHolder > ColorUtils.colorizeDrawables ", e);
            e.printStackTrace();
        }

        holder.button.setOnClickListener(v -> DialogUtils.showConfirmDialog(context,
                "GISagri",
                context.getResources().getString(R.string.deseja_deletar_anexo),
                context.getResources().getString(R.string.label_sim),
                (dialog, which) -> {
                    // After removal, the add layout is enabled only while the question's answer
                    // list is smaller than "maxFiles". For example, with "maxFiles" of "3" and two
                    // answers left, it becomes enabled again.
                    anexos.remove(position);
                    if( questao.getProperties().size() > 0 && questao.getProperties().containsKey("maxFiles") ){
                        lnltAddAnexo.setEnabled(questao.getListaResposta().size() < Integer.parseInt(questao.getProperties().get("maxFiles")));
                    }

                    notifyDataSetChanged();
                },
                context.getResources().getString(R.string.label_nao),
                null)
        );
    }

    @Override
    public int getItemCount() {
        return anexos.size();
    }

}
