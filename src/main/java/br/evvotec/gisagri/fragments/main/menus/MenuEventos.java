package br.evvotec.gisagri.fragments.main.menus;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.GISagriMobileActivity;
import br.evvotec.gisagri.OfflineEventoActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.EventoAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.fragments.main.tabs.IReloadableFragment;
import br.evvotec.gisagri.models.Evento;
import br.evvotec.gisagri.sync.EventoSync;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ResourcesUtil;

import java.io.File;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MenuEventos extends Fragment implements IReloadableFragment {

    RecyclerView mRecyclerView;
    Handler handler = new Handler();
    List<Evento> eventos;
    private boolean swipeable;
    /**
     * Assigned on the background thread and read in onPostExecute to attach the file.
     */
    private DocumentFile documentFile;

    public boolean isSwipeable() {
        return swipeable;
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout is not attached to the container here. The fragment manager attaches the
        // returned view.
        View val = inflater.inflate(R.layout.fragment_menu_eventos, container, false);

        mRecyclerView = (RecyclerView) val.findViewById(R.id.eventos_recycler_view);

        setUpRecyclerView();
        return val;
    }

    /**
     * Definir o menu relacionado a tela de eventos
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        swipeable = true;
    }

    /**
     * Menu acionado inicialmente
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu first keeps items from being added twice when the menu is created
        // again.
        menu.clear();
        inflater.inflate(R.menu.menu_eventos, menu);

        // The sync item is visible only when the app uses the sync center.
        MenuItem item = menu.findItem(R.id.export_events_sync);
        if (item != null) {
            //verifica se o app utiliza a central de sincronização
            item.setVisible(PreferenceManager.hasSyncCenter());
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Realiza ações do menu de eventos
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Verifica o item do menu clicado
        switch (item.getItemId()) {
            case R.id.export_events:
                //Exportar eventos e ocorrências salvas
                menuExportAction();
                return true;
            case R.id.export_events_sync:
                //Sincronizar
                menuRefreshAction();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void menuExportAction() {

        // Export works from the list loaded by setUpRecyclerView. When that list is null or empty,
        // a warning is shown and no task is started.
        if (eventos == null || eventos.size() == 0) {
            DialogUtils.showAlertDialog(getContext(),
                    getString(R.string.msg_aviso),
                    getString(R.string.sync_evento_nenhum_reg_exportar));
            return;
        }

        // The dialog cannot be cancelled, so it stays up until the task dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());

        progressDialog.setIndeterminate(false);
        // The maximum comes from the loaded list, while progress counts the objects returned by
        // the database query.
        progressDialog.setMax(eventos.size());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.sync_evento_preparando_sincronizacao));

        AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {

                    documentFile = createExportDocumentFile();

                    List<JSONObject> jsons = Database.TABLE_CFG_EVENTO.getAllEventosAsJSONObject();

                    if (jsons.size() > 0) {
                        int cont = 0;

                        // Inicia o array no arquivo
                        writeInDocumentFile(documentFile, "{\"ocorrencias\": [");

                        for (JSONObject jsonEvento : jsons) {
                            // A comma is written before every element except the first, so the
                            // array never ends with a trailing comma.
                            if (cont > 0) {
                                writeInDocumentFile(documentFile, ",");
                            }

                            cont++;
                            writeInDocumentFile(documentFile, jsonEvento.toString());

                            // The progress value is the number of events written so far, from 1 to
                            // the size of the query result.
                            publishProgress(cont);
                        }

                        // Fim do array no arquivo
                        writeInDocumentFile(documentFile, "]}");

                    } else {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    // onPostExecute shows the error, on the UI thread, for a null file
                    documentFile = null;
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... value) {
                progressDialog.setProgress(value[0]);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.dismiss();

                if (documentFile == null) {
                    DialogUtils.showAlertDialog(getContext(), getString(R.string.msg_error), getString(R.string.sync_evento_erro_exportar));
                    return;
                }

                // Chama envio de e-mail
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"contato@empresa.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sync_evento_meus_eventos));
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.sync_eventos_ocorrencias_salvas));

                File file = new File(documentFile.getUri().getPath());

                // The authority is the package name plus ".provider", and it must match the
                // authority declared for the FileProvider.
                i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity().getApplicationContext(),
                        getActivity().getApplicationContext().getPackageName() + ".provider", file));

                startActivity(Intent.createChooser(i, getString(R.string.txt_send_mail)));
            }
        };

        task.execute();

    }

    private void menuRefreshAction() {
        try {
            if (eventos == null || eventos.size() == 0) {
                DialogUtils.showAlertDialog(getContext(),
                        getString(R.string.msg_aviso),
                        getString(R.string.sync_evento_nada_sincronizar));
                return;
            }

            ParameterRunnable runnable = new ParameterRunnable() {
                @Override
                public void run() {
                    refreshEventosPosSync();
                }
            };

            // When the sync check finishes, the runnable rebuilds the list from the database.
            EventoSync.checkEventosSyncronized(getContext(), eventos, runnable);

        } catch (Exception e) {

            DialogUtils.showErrorDialog(getContext(), getString(R.string.msg_error), e.getMessage());
        }
    }

    private DocumentFile createExportDocumentFile() {
        Date currentTime = Calendar.getInstance().getTime();

        // The name holds one export per login and per day, in the form
        // ocor_export_<login>_yyyyMMdd.gsy. Exporting again on the same day reuses the same name.
        DateFormat f = new SimpleDateFormat("yyyyMMdd");
        String fileName = "ocor_export_" + GISagriApplication.getLoggedUser().getLogin() + "_"
                + f.format(currentTime)
                + ".gsy";

        DocumentFile exportDirectory = FileManager.getCurrentWorkFolder();
        DocumentFile logFolder = exportDirectory.findFile("logs");

        // The "logs" folder under the current work folder is created on first use.
        if (logFolder == null) {
            logFolder = exportDirectory.createDirectory("logs");
        }

        DocumentFile logFile = logFolder.findFile(fileName);

        // Because every write appends, an existing export with the same name for this user and day
        // is deleted first. Otherwise a second export on the same day would add a second document
        // after the first.
        if (logFile != null) {
            logFile.delete();
            logFile = null;
        }

        if (logFile == null) {
            logFile = logFolder.createFile(null, fileName);
        }

        return logFile;
    }

    /**
     * Returns false when there is no file, when the text is null or when no stream could be
     * opened. Exceptions are logged and not rethrown, so the caller's loop keeps going after a
     * failed write.
     */
    private static boolean writeInDocumentFile(DocumentFile documentFile, String str) {
        if (documentFile == null) return false;

        try {
            // Mode "wa" opens the file for appending, so each call adds one chunk after the
            // previous one instead of overwriting it. Each call opens, flushes and closes its own
            // stream, and every chunk is followed by a newline. For two events the file gets five
            // lines: the header, the first object, a comma, the second object and the footer. This
            // is still valid JSON because newlines are whitespace.
            OutputStream outputStream = GISagriApplication.getAppContext().getContentResolver().openOutputStream(documentFile.getUri(), "wa");

            if (outputStream != null && str != null) {
                outputStream.write(str.getBytes());
                outputStream.write("\n".getBytes());
                outputStream.flush();
                outputStream.close();
                return true;
            }

        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

        return false;
    }

    @Override
    public void reloadFragment() {
        this.setUpRecyclerView();
    }

    /**
     * Adds bottom space, in pixels, only below the last adapter position. Every other item gets
     * zero offsets on all sides.
     */
    private class ListLastItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private int space;

        private ListLastItemSpacingDecoration(int spacing) {
            this.space = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;

            if (parent.getChildLayoutPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.bottom = space;
            }
            else {
                outRect.bottom = 0;
            }
        }
    }

    /**
     * Reloads the events from the database on every call and replaces the adapter. The export and
     * sync actions read the same eventos list.
     */
    private void setUpRecyclerView() {

        eventos = Database.TABLE_CFG_EVENTO.getAllEvento();

        EventoAdapter.OnItemClickListener onClickListener = new EventoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Evento evento) {
                Intent intent = new Intent(getActivity(), OfflineEventoActivity.class);
                Bundle bundle = new Bundle();
                // Only the event's guid is passed, under the key "evento".
                bundle.putSerializable("evento", evento.getGuid());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        };

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        EventoAdapter mAdapter = new EventoAdapter(getActivity(), onClickListener, eventos);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setHasFixedSize(true);

        // The swipe helper, the animation decoration and the last-card spacing are attached once,
        // the first time there is at least one event; a reload keeps those already attached.
        if (eventos != null && eventos.size() > 0 && mRecyclerView.getItemDecorationCount() == 0) {

            setUpItemTouchHelper();
            setUpAnimationDecoratorHelper();

            int verticalSpacingInPixels = getResources().getDimensionPixelSize(R.dimen.workflow_last_card_spacing);

            mRecyclerView.addItemDecoration(new ListLastItemSpacingDecoration(verticalSpacingInPixels));
        }

        // limpa a tabela onde é feito o controle para sincronizar os eventos
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // deleteOld runs on a background thread each time the list is rebuilt.
                Database.TABLE_GIS_EVENTO_SYNC.deleteOld();
                return null;
            }
        }.execute();
    }

    /**
     * Esta classe irá fornecer os métodos de callback necessários para suportar opções de arrastar e soltar e deslizar na exibição RecyclerView através de um ItemTouchHelper.Callback
     */
    private void setUpItemTouchHelper() {

        // Drag flags are 0, so rows cannot be moved. Swiping is allowed both left and right.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            Drawable xMark;
            Drawable yMark;
            int markMargin;
            Drawable xBackground;
            Drawable yBackground;
            boolean initiated;

            private void init() {
                // Define background colour
                xBackground = new ColorDrawable(ContextCompat.getColor(GISagriApplication.getAppContext(),
                        R.color.material_blue));
                yBackground = new ColorDrawable(ContextCompat.getColor(GISagriApplication.getAppContext(),
                        R.color.flatAlizarin));

                // Define swipe icon
                xMark = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_refresh);
                xMark.setColorFilter(ResourcesUtil.getColorFromResources(getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP); // Cor do icone

                yMark = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_delete);
                yMark.setColorFilter(ResourcesUtil.getColorFromResources(getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP); // Cor do icone
                markMargin = (int) getResources().getDimension(R.dimen.ic_clear_margin);

                initiated = true;
            }

            /**
             * Não utilizado.
             *
             * @return false
             */
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            /**
             * Obter arrastar direções que um determinado RecyclerView.ViewHolder pode ser usado para a sensibilidade deslizar do usuário.
             */
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Nenhuma ação para a sugestão 'Novo Evento'
                if (viewHolder instanceof EventoAdapter.EventoEmptyViewHolder) {
                    // Returning 0 disables swiping for the 'Novo Evento' placeholder row.
                    return 0;
                } else {
                    return super.getSwipeDirs(recyclerView, viewHolder);
                }
            }

            /**
             * Chamado quando um item desliza.
             *
             * @param viewHolder que foi deslizado para longe pelo usuário
             * @param i          - A direção para a qual o item foi deslizado.
             */
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // Mudar a área de conteúdo quando o usuário desliza o item
                final int swipedPosition = viewHolder.getAdapterPosition();
                final EventoAdapter adapter = (EventoAdapter) mRecyclerView.getAdapter();
                final Evento evento = adapter.getItemByPosition(swipedPosition);

                // Caso tenha deslizado para esquerda, então é para sincronizar o evento
                if (i == ItemTouchHelper.LEFT) {

                    // The sync may run these on its worker thread, so the list is changed on the UI thread.
                    ParameterRunnable sucesso = new ParameterRunnable() {
                        @Override
                        public void run() {
                            handler.post(() -> adapter.remove(swipedPosition));
                        }
                    };

                    ParameterRunnable falha = new ParameterRunnable() {
                        @Override
                        public void run() {
                            handler.post(adapter::notifyDataSetChanged);
                        }
                    };

                    //verifica se o app utiliza a central de sincronização
                    if (PreferenceManager.hasSyncCenter()){
                        EventoSync.syncEventoAuth(evento.getCdEvento(), getView().getContext(), sucesso, falha);
                    } else {
                        EventoSync.syncEvento(evento.getCdEvento(), getView().getContext(), sucesso, falha);
                    }

                } else if (i == ItemTouchHelper.RIGHT) {
                    // Caso tenha deslizado para direita, então é para excluir
                    DialogInterface.OnClickListener mDialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // 'Sim'
                                    deleteEvento(evento);
                                    adapter.remove(swipedPosition);
                                    adapter.notifyDataSetChanged();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // 'Não'
                                    adapter.notifyDataSetChanged();
                                    break;
                            }
                        }
                    };

                    String titulo = getString(R.string.evt_nevt_dlg_tit_excluir);
                    String mensagem = getString(R.string.evt_nevt_dlg_msg_exc_evt);
                    String botaoSim = getString(R.string.evt_nevt_txt_btn_excluir);
                    String botaoNao = getString(R.string.evt_nevt_txt_btn_cancelar);

                    DialogUtils.showConfirmDialog(getView().getContext(), titulo, mensagem, botaoSim, mDialogClickListener, botaoNao, mDialogClickListener);
                }
            }

            /** Defina a cor e o desenho do item que está sendo deslizado,
             utilizando um personalizado onChildDraw método substituir.
             */
            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                // Esse artificio é utilizado por que o método onChildDraw é chamado para todas as views, podemos detectar onde podemos desenhar
                // exemplo é o caso do "Novo Evento", onde não queremos arrasta-lo.
                if (viewHolder.getAdapterPosition() == -1) {
                    return;
                }

                // The drawables are built once, on the first draw, and reused after that, because
                // onChildDraw runs on every frame of a swipe.
                if (!initiated) {
                    init();
                }
                // Desenhe o plano de fundo conforme a direção do deslize
                if (dX > 0) {
                    yBackground.setBounds(itemView.getLeft() + (int) dY, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    yBackground.draw(canvas);

                    // Calcula o posicionamento do ícone deslizando sempre no centro da view
                    int itemHeight = itemView.getBottom() - itemView.getTop();
                    int intrinsicWidth = yMark.getIntrinsicWidth();
                    int intrinsicHeight = yMark.getIntrinsicWidth();
                    int xMarkRight = itemView.getLeft() + markMargin + intrinsicWidth;
                    int xMarkLeft = itemView.getLeft() + markMargin;
                    // Centres the icon vertically. With an item 200 px tall and a 48 px icon, the
                    // icon top is 76 px below the item top.
                    int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                    int xMarkBottom = xMarkTop + intrinsicHeight;

                    // Define as configurações do ícone e chama a função desenhar sempre que houver alteração.
                    yMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);
                    yMark.draw(canvas);

                } else {
                    // dX is negative here, so the background covers only the strip the item has
                    // uncovered. With right = 1080 and dX = -300, it spans x = 780 to 1080.
                    xBackground.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    xBackground.draw(canvas);

                    // Calcula o posicionamento do ícone de deslizar sempre no centro
                    int itemHeight = itemView.getBottom() - itemView.getTop();
                    int intrinsicWidth = xMark.getIntrinsicWidth();
                    int intrinsicHeight = xMark.getIntrinsicWidth();
                    // The icon sits markMargin pixels in from the right edge.
                    int yMarkLeft = itemView.getRight() - markMargin - intrinsicWidth;
                    int yMarkRight = itemView.getRight() - markMargin;
                    int yMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                    int yMarkBottom = yMarkTop + intrinsicHeight;
                    xMark.setBounds(yMarkLeft, yMarkTop, yMarkRight, yMarkBottom);
                    xMark.draw(canvas);
                }

                // The background and icon are drawn first, so the translated item view is drawn on
                // top of them.
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY,
                        actionState, isCurrentlyActive);
            }

            /**
             * Não é mostrado quando swipeable está desativado
             * @return o status da variavel 'swipeable'
             */
            @Override
            public boolean isItemViewSwipeEnabled() {
                // A single flag turns swiping on or off for every row. onCreate sets it to true.
                return swipeable;
            }
        };

        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

    }

    /**
     * Quando ocorrer mudanças na lista, que exigem atualização (por exemplo, um item de lista excluído), apresentar a animação fluidamente
     */
    private void setUpAnimationDecoratorHelper() {
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // we want to cache this and not allocate anything repeatedly in the onDraw method
            Drawable background;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(ContextCompat.getColor(GISagriApplication.getAppContext(), android.R.color.transparent));
                initiated = true;
            }

            /** usa o canvas para desenhar um fundo personalizado nos itens da exibição da lista com uma substituição onDraw
             */
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                if (!initiated) {
                    init();
                }

                // Somente se a animação estiver em execução
                if (parent.getItemAnimator().isRunning()) {
                    // Algumas variaveis para calcular a posição de desenho dos itens
                    int left = 0;
                    int right = parent.getWidth();
                    int top = 0;
                    int bottom = 0;

                    // Esse é o loop para levar em conta a ordem da sobreposição da view, para possibilitar apresentar a animação da lista
                    // de uma maneira harmônica
                    int childCount = parent.getLayoutManager().getChildCount();
                    View firstView = null;
                    View lastView = null;
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        // A negative translation means the view is sliding up, and the loop keeps
                        // the last such child. A positive translation means it is sliding down,
                        // and only the first such child is kept. The painted gap lies between
                        // these two views.
                        if (child.getTranslationY() < 0) {
                            // Item deslizando pra cima
                            firstView = child;
                        } else if (child.getTranslationY() > 0) {
                            // Itens passando para baixo
                            if (lastView == null) {
                                lastView = child;
                            }
                        }
                    }
                    // With both views found, the gap spans from the bottom of the upward view to
                    // the top of the downward view. With only one of them, the gap is bounded by
                    // that view's own current and final positions.
                    if (firstView != null && lastView != null) {
                        // Items having slide on the top and items coming slide from the bottom
                        top = firstView.getBottom() + (int) firstView.getTranslationY();
                        bottom = lastView.getTop() + (int) lastView.getTranslationY();
                    } else if (firstView != null) {
                        // Items having slide on top
                        top = firstView.getBottom() + (int) firstView.getTranslationY();
                        bottom = firstView.getBottom();
                    } else if (lastView != null) {
                        // Items having slide from the bottom
                        top = lastView.getTop();
                        bottom = lastView.getTop() + (int) lastView.getTranslationY();
                    }

                    background.setBounds(left, top, right, bottom);
                    background.draw(c);
                }
                super.onDraw(c, parent, state);
            }
        });
    }

    /**
     * Excluir o evento "evento" da base de dados.
     *
     * @param evento o evento a ser excluído
     */
    private void deleteEvento(Evento evento) {
        // Casts the host activity, so this fragment must be hosted by GISagriMobileActivity.
        Database.TABLE_CFG_EVENTO.deleteEvento(evento.getCdEvento());
        ((GISagriMobileActivity) getActivity()).refreshSyncEventosButtonVisibility();
    }

    /**
     * Atualiza a lista após a sincronização
     */
    public void refreshEventosPosSync() {
        this.setUpRecyclerView();
    }

}
