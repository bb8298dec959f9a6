/*
 * Uploads events stored in the local CFG_EVENTO table to a REST server and deletes each local row
 * once the server's JSON answer carries success == 1. sync posts every event in one batch through
 * RestConnectionManager.MultiplePOSTasync and handles the result in success and fail callbacks.
 * syncEvento and syncEventos post one event or all pending events from an AsyncTask.
 * syncEventoAuth sends one event through GisagriMobile and records history rows.
 * checkEventosSyncronized asks the server which GUIDs it already holds and deletes those rows.
 * Each method shows a ProgressDialog, and UI work started off the calling thread goes through a
 * Handler.
 */
package br.evvotec.gisagri.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import br.evvotec.gisagri.GISagriMobileActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Evento;
import br.evvotec.gisagri.sync.auth.AbstractGisRestSecurity;
import br.evvotec.gisagri.sync.auth.GisagriMobile;
import br.evvotec.gisagri.utils.ConnectivityChangeReceiver;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ProgressUtil;
import br.evvotec.gisagri.utils.RestConnectionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventoSync {

	/**
	 * Batch upload. It returns at once with a dialog when offline; otherwise the outcome arrives
	 * later through successCallback or failCallback, each of which dismisses the progress dialog
	 * and runs finish.
	 */
	public static void sync(final Context context, final ParameterRunnable finish) {

		if (ConnectivityChangeReceiver.isOnline()) {
			FileManager.writeEventLog("Internet: true");
		} else {
			DialogUtils
					.showAlertNotConnectedDialog(
							context,
							context.getString(R.string.txt_no_internet_ttl),
							context.getString(R.string.txt_no_internet_msg));
			return;
		}

		//Exibe progresso
		final ProgressDialog progressDialog = ProgressUtil
				.indeterminateSyncProgressDialog(context);

		//Mensagem para thread
		final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String mensagem = (String) msg.obj;
				Toast.makeText(context, mensagem, Toast.LENGTH_LONG).show();
			}
		};

		progressDialog.show();

		ParameterRunnable successCallback = new ParameterRunnable() {
			@Override
			public void run() {
				try {
					FileManager.writeEventLog("SuccessCallback: Ok");
					Log.d("VIVZ", "successCallback JSON");
					// Index 0 holds the JSON objects that were posted and index 1 the response
					// strings; checkUploadEvento pairs them by position, so both lists must keep
					// the same order.
					ArrayList<Object> valores = getValores();
					@SuppressWarnings("unchecked")
					List<JSONObject> eventos = (List<JSONObject>) valores.get(0);
					@SuppressWarnings("unchecked")
					List<String> responses = (List<String>) valores.get(1);
					for (String r : responses) {
						FileManager.writeEventLog("SuccessCallback-Resposta: "
								+ r);
					}
					checkUploadEvento(eventos, responses);
					// A response came back, so the activity's connectivity status is set to
					// online.
					if (context instanceof GISagriMobileActivity) {
						((GISagriMobileActivity) context)
								.statusInternetChanged(true);
					}
				} catch (Exception ex) {
					ExceptionManager.writeLog("EventoSync", "successCallback",
							ex);
				} finally {
					// The dialog is dismissed and finish runs even when reading the responses or
					// deleting rows throws.
					progressDialog.dismiss();
					finish.run();
				}

			}
		};

		ParameterRunnable failCallback = new ParameterRunnable() {
			@Override
			public void run() {
				try {
					FileManager.writeEventLog("failCallback: fail");
					Log.d("VIVZ", "failCallback JSON");
					ArrayList<Object> valores = getValores();

					// On failure, index 0 of the values holds the exception raised by the request.
					Exception ex = (Exception) valores.get(0);
					FileManager.writeEventLog("failCallback-Exception: "
							+ ex.getMessage());

					Message msg = new Message();
					msg.obj = ex.getLocalizedMessage();
					mHandler.sendMessage(msg);

				} catch (Exception ex) {
					FileManager.writeEventLog("failCallback-Exception: "
							+ ex.getMessage());
					ExceptionManager.writeLog("EventoSync", "failCallback", ex);
				} finally {
					progressDialog.dismiss();
					finish.run();
				}
			}
		};

		try {
			FileManager.writeEventLog("Iniciando Sincronizacao");
			//Carrega URL
			String urlSyncUp = PreferenceManager.getInstance()
					.getApiPreferences("UrlSyncUpEvento");
			FileManager.writeEventLog("URL: " + urlSyncUp);

			//Carrega lista de eventos
			List<JSONObject> listaUpload = Database.TABLE_CFG_EVENTO.getAllEventosAsJSONObject();

			//Por eventos existir verifica
			if (listaUpload != null && listaUpload.size() > 0) {
				int qtdEventos = listaUpload.size();
				// MultiplePOSTasync takes one URL per payload; for example, 3 events give 3 copies
				// of the same sync URL.
				String[] arrUrls = new String[qtdEventos];
				for (int i = 0; i < qtdEventos; i++)
					arrUrls[i] = urlSyncUp;
				//Execute
				RestConnectionManager.MultiplePOSTasync(successCallback,
						failCallback, listaUpload, arrUrls);
			} else {
				progressDialog.dismiss();
				finish.run();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			FileManager
					.writeEventLog("ctor-Exception: " + ex.getMessage());
			ExceptionManager.writeLog("EventoSync", "ErrorEventoSync", ex);
		}
	}

	/**
	 * Response i is read as the answer for event i. An event is deleted by its cdEvento only when
	 * success is 1. For example, responses [{"success":1},{"success":0}] delete only the first
	 * event. A response that fails to parse, or has no success key, ends the loop, and deletions
	 * already made stay.
	 */
	private static void checkUploadEvento(List<JSONObject> listaUpload,
			List<String> responses) {
		try {
			for (int i = 0; i < responses.size(); i++) {
				JSONObject resp = new JSONObject(responses.get(i));
				int success = resp.getInt("success");
				if (success == 1) {
					int cdEvento = listaUpload.get(i).getInt("cdEvento");
					Database.TABLE_CFG_EVENTO.deleteEvento(cdEvento);
				}
			}
		} catch (JSONException ex) {
			ExceptionManager
					.writeLog("EventoSync", "checkUploadEvento", ex);
		} catch (Exception ex) {
			ExceptionManager
					.writeLog("EventoSync", "checkUploadEvento", ex);
		}
	}

	/**
	 * Sends {"guids":[...]} and expects an object that maps each GUID to a boolean. Every event
	 * whose value is true is deleted and counted. A GUID missing from the answer makes getBoolean
	 * throw, and the error dialog is then shown, with earlier deletions kept. runOnFinish runs
	 * only when count is above zero.
	 */
	public static void checkEventosSyncronized(final Context context,
			final List<Evento> eventos, final ParameterRunnable runOnFinish) {

		final ProgressDialog progressDialog = ProgressUtil
				.indeterminateSyncProgressDialog(context);

		new AsyncTask<Void, Void, Void>() {

			// These fields are written in doInBackground and read in onPostExecute; AsyncTask
			// orders the two, so no extra synchronisation is used.
			int count = 0;
			Exception e = null;
			JSONObject json = new JSONObject();

			@Override
			protected void onPreExecute() {
				progressDialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					JSONArray guids = new JSONArray();
					for (Evento evento : eventos) {
						guids.put(evento.getGuid());
					}
					json.put("guids", guids);

					String result = RestConnectionManager
							.POST(PreferenceManager
									.getInstance()
									.getApiPreferences(
											"UrlCheckEventoSyncronized"), json);
					// A null result leaves count at 0, so the user sees the "none synchronised"
					// toast rather than an error.
					if (result == null) {
						return null;
					}
					JSONObject jsonResult = new JSONObject(result);
					for (Evento evento : eventos) {
						if (jsonResult.getBoolean(evento.getGuid())) {
							Database.TABLE_CFG_EVENTO.deleteEvento(evento
									.getCdEvento());
							count++;
						}
					}

				} catch (Exception e) {
					this.e = e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				progressDialog.dismiss();
				if (e != null) {
					DialogUtils.showErrorDialog(context, "Erro ao atualizar",
							e.getMessage());
					return;
				}
				if (count == 0) {
					Toast.makeText(context,
							"Nenhuma ocorrencia foi sincronizada",
							Toast.LENGTH_LONG).show();
				} else if (count > 0) {
					Toast.makeText(
							context,
							count
									+ " ocorrencias foram sincronizadas e removidas desta lista.",
							Toast.LENGTH_LONG).show();

					runOnFinish.run();
				}
			}
		}.execute();
	}

	/**
	 * 
	 * @param cdEvento
	 * @param context
	 * @param runOnSuccess
	 *            chamado caso a tarefa serjá bem sucedida
	 * @param runOnFinish
	 *            chamado ao finalizar a tarefa
	 */
	public static void syncEvento(final Long cdEvento, final Context context,
			final ParameterRunnable runOnSuccess,
			final ParameterRunnable runOnFinish) {

		// Unlike sync, this method starts its own task, and its dialog and callbacks are handled
		// inside it.
		if (!ConnectivityChangeReceiver.isOnline()) {
			DialogUtils
					.showAlertNotConnectedDialog(
							context,
							context.getString(R.string.txt_no_internet_ttl),
							context.getString(R.string.txt_no_internet_msg));
			return;
		}

		final ProgressDialog progressdialog = new ProgressDialog(context);
		progressdialog.setIndeterminate(true);
		progressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressdialog.setMessage(String.format(
				context.getString(R.string.sync_evento_sincronizando), ""));
		progressdialog.setCancelable(false);

		new AsyncTask<Void, Void, Void>() {

			// Created when the task is constructed, so the handler is bound to the calling thread
			// and lets doInBackground show dialogs there.
			final Handler handler = new Handler();

			@Override
			protected void onPreExecute() {
				progressdialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					String url = PreferenceManager.getInstance()
							.getApiPreferences("UrlSyncUpEvento");

					// Obtém o evento para enviar.
					JSONObject evento = Database.TABLE_CFG_EVENTO
							.getEventoAsJson(cdEvento);
					// A missing event is turned into an exception, so it takes the same
					// alert-and-log path as a failed upload.
					if (evento == null)
						throw new Exception(
								"Erro obter JSON do evento. CdEvento = "
										+ String.valueOf(cdEvento));

					String response = RestConnectionManager.POST(url, evento);
					if (response != null) {
						// Verifica se o evento foi enviado.
						JSONObject respostaJSON = new JSONObject(response);
						if (respostaJSON.getInt("success") == 1) {
							// Remove o evento da lista de enviados
							Database.TABLE_CFG_EVENTO.deleteEvento(cdEvento);
							
							// runOnSuccess runs on the worker thread, before the success dialog is
							// posted.
							if (runOnSuccess != null)
								runOnSuccess.run();

							handler.post(new Runnable() {
								@Override
								public void run() {
									// Apresenta mensagem de sucesso.
									DialogUtils.showSuccessDialog(context,
											context.getString(R.string.sync),
											context.getString(R.string.ocorrencia_sync_success));
								}
							});

							return null;
						}
					}

					// Reached when the response is null or success is not 1; both cases end in the
					// error alert below.
					throw new Exception("Erro ao sincronizar evento. CdEvento = " + String.valueOf(cdEvento));

				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {							
							DialogUtils.showAlertDialog(context, context.getString(R.string.sync), context.getString(R.string.ocorrencia_sync_erro));
						}
					});
					ExceptionManager.writeLog(getClass().getName(),
							"syncEventos > doInBackground", e);
				} finally {
					// This finally block runs on the worker thread, so runOnFinish is called there
					// too, after either outcome.
					progressdialog.dismiss();
					if (runOnFinish != null)
						runOnFinish.run();
				}
				return null;
			}

		}.execute();
	}

	/**
	 * Posts every pending event one at a time and shows a horizontal 0–100 progress bar, then a
	 * summary dialog that compares the total, the events attempted and the events that succeeded.
	 */
	public static void syncEventos(final Context context,
			final ParameterRunnable runOnFinish) {

		if (!ConnectivityChangeReceiver.isOnline()) {
			DialogUtils
					.showAlertNotConnectedDialog(
							context,
							context.getString(R.string.txt_no_internet_ttl),
							context.getString(R.string.txt_no_internet_msg));
			return;
		}

		final ProgressDialog progressdialog = new ProgressDialog(context);
		progressdialog.setIndeterminate(false);
		progressdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressdialog.setMax(100);
		progressdialog.setMessage(String.format(
				context.getString(R.string.sync_evento_sincronizando), " "));
		progressdialog.setCancelable(false);

		new AsyncTask<Void, Void, Void>() {

			List<Long> codigosEvento;
			int itemCount = 0;
			int successCount = 0;
			int progressStatus = 0;
			Handler handler = new Handler();
			Exception exception;

			@Override
			protected void onPreExecute() {
				progressdialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Obtém a URL para envio dos eventos.
					String url = PreferenceManager.getInstance()
							.getApiPreferences("UrlSyncUpEvento");
					
					codigosEvento = Database.TABLE_CFG_EVENTO.getAllCdEventoToSync();
					// With no ids the loop below does nothing, so this post is the only thing that
					// closes the dialog and runs runOnFinish. Otherwise that happens when progress
					// reaches 100.
					if (codigosEvento.isEmpty()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								progressdialog.dismiss();
								if (runOnFinish != null)
									runOnFinish.run();
							}
						});
					}
					
					for (Long cdEvento : codigosEvento) {
						try {
							// The counter is incremented before any skip, so events with no JSON
							// or no response still move the progress bar toward 100.
							itemCount++;
							JSONObject evento = Database.TABLE_CFG_EVENTO.getEventoAsJson(cdEvento);
							if (evento == null)
								continue;

							String response = RestConnectionManager.POST(url, evento);
							if (response == null)
								continue;

							JSONObject respostaJSON = new JSONObject(response);
							if (respostaJSON.getInt("success") == 1) {								
								Database.TABLE_CFG_EVENTO.deleteEvento(cdEvento);							
								successCount++;
							}

						} catch (Exception e) {
							ExceptionManager.writeLog(getClass().getName(), "syncEventos > doInBackground", e);
						} finally {
							// Percentual baseado nos itens processados, para chegar a 100 no último
							progressStatus = (itemCount * 100) / codigosEvento.size();
							final int progresso = progressStatus;
							handler.post(new Runnable() {

								@Override
								public void run() {
									progressdialog.setProgress(progresso);
									// Only the final post closes the dialog and shows the summary.
									// For example, 3 total with 3 successes gives the success
									// dialog, with 0 successes the error dialog, and with 2
									// successes the alert dialog.
									if (progresso == 100) {
										progressdialog.dismiss();

										int total = codigosEvento.size();
										if(total ==  successCount){
											DialogUtils.showSuccessDialog(context,
												context.getString(R.string.sync),
												context.getString(R.string.sync_eventos_total)+" "+total+"\n"+
												context.getString(R.string.sync_eventos_enviados) + ": "+itemCount+"\n"
												+context.getString(R.string.success) + ": "+successCount);
										}else{
											if(successCount == 0)
												DialogUtils.showErrorDialog(context,
													context.getString(R.string.sync),
													context.getString(R.string.sync_eventos_total)+" "+total+"\n"+
													context.getString(R.string.sync_eventos_enviados) + ": "+itemCount+"\n"
													+context.getString(R.string.success) + ": "+successCount);
											else
												DialogUtils.showAlertDialog(context,
												context.getString(R.string.sync),
												context.getString(R.string.sync_eventos_total)+" "+total+"\n"+
												context.getString(R.string.sync_eventos_enviados) + ": "+itemCount+"\n"
												+context.getString(R.string.success) + ": "+successCount);
										}										
										
										if (runOnFinish != null)
											runOnFinish.run();
									}
								}
							});
						}
					}				
				} catch (Exception e) {
					ExceptionManager.writeLog(getClass().getName(), "syncEventos > doInBackground", e);
					progressdialog.dismiss();
					exception = e;
				}
				return null;
			}

		}.execute();
	}

	/**
	 * No connectivity check is made here. The event goes through GisagriMobile, and both listeners
	 * record the outcome in the event history tables.
	 */
	public static void syncEventoAuth(final Long cdEvento, final Context context, final ParameterRunnable runOnSuccess, final ParameterRunnable runOnFinish) {
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(String.format(context.getString(R.string.sync_evento_sincronizando), ""));
		progressDialog.setCancelable(false);
		// executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside other
		// AsyncTasks rather than queue behind them on the serial executor.
		new AsyncTask<Void, Integer, Void>() {
			final Handler handler = new Handler();

			@Override
			protected void onPreExecute() {
				progressDialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					List<JSONObject> jsonList = new ArrayList<>();
					JSONObject evento = Database.TABLE_CFG_EVENTO.getEventoAsJson(cdEvento);
					if (evento == null) throw new Exception("Erro obter JSON do evento. CdEvento = " + String.valueOf(cdEvento));
					jsonList.add(evento);
					// The returned id links the item-level history row that either listener saves
					// for this cdEvento.
					final long cdEventoHist = Database.TABLE_GIS_EVENTO_SYNC.createEventHist(1);
					GisagriMobile gisagriMobile = new GisagriMobile();
					// On success, the server result is stored with flag true, runOnSuccess runs,
					// and a success dialog is posted through the handler.
					gisagriMobile.setOnSuccessListener(new AbstractGisRestSecurity.SuccessListener() {
						@Override
						public void onSuccess(Object result, int syncRequestCode) {
							Database.TABLE_GIS_EVENTO_ITEM_SYNC.saveEventHistory(cdEventoHist, result, cdEvento, true);
							if (runOnSuccess != null) runOnSuccess.run();
							//	Apresenta mensagem de sucesso.
							ShowSuccessDialog(handler, context);
						}
					});
					// On failure, the error message is stored with flag false, and
					// ShowFailureDialog posts an alert and logs the cdEvento.
					gisagriMobile.setOnFailListener(new AbstractGisRestSecurity.FailListener() {
						@Override
						public void onFail(String errorMessage, int syncRequestCode) {
							Database.TABLE_GIS_EVENTO_ITEM_SYNC.saveEventHistory(cdEventoHist, errorMessage, cdEvento, false);
							ShowFailureDialog(handler, context, cdEvento);
						}
					});
					gisagriMobile.uploadOcorrencias(jsonList);
				} catch (Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							DialogUtils.showAlertDialog(context, context.getString(R.string.sync), context.getString(R.string.ocorrencia_sync_erro));
						}
					});
					ExceptionManager.writeLog(getClass().getName(), "syncEventosAuth > doInBackground", e);
				}
				return null;
			}

			// Runs on the UI thread once doInBackground returns, including after the catch path,
			// so the dialog is always closed and runOnFinish is called here.
			@Override
			protected void onPostExecute(Void aVoid) {
				progressDialog.dismiss();
				if (runOnFinish != null) runOnFinish.run();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Posting through the handler lets the listeners call this from any thread.
	 */
	private static void ShowSuccessDialog(Handler handler, final Context context) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				DialogUtils.showSuccessDialog(context, context.getString(R.string.sync), context.getString(R.string.ocorrencia_sync_success));
			}
		});
	}

	/**
	 * Posts the generic sync-error alert and writes an exception carrying the cdEvento to the
	 * exception log, so the failure can be traced.
	 */
	private static void ShowFailureDialog(Handler handler, final Context context, final Long cdEvento) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				DialogUtils.showAlertDialog(context, context.getString(R.string.sync), context.getString(R.string.ocorrencia_sync_erro));
			}
		});
		ExceptionManager.writeLog("EventoSunc",	"syncEventosAuth > doInBackground",	new Exception("Erro ao sincronizar evento. CdEvento = " + String.valueOf(cdEvento)));
	}
}
