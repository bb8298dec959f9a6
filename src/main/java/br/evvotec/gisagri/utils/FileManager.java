/*
 * Handles the app's files through two views of one storage root: plain java.io.File paths from the
 * OnlyToRead getters, and DocumentFile nodes from GISagriApplication.getStorageDirectory(), which
 * are used to create folders and write through the content resolver. Paths are built as storage
 * root, then the app folder APP_PATH, then an environment folder named by the "ambiente"
 * preference. createCurrentAndParentFolders and getDocumentFileFromFile turn a File path into a
 * chain of DocumentFile lookups by walking its parents, and getFileFromDocumentFile maps the other
 * way. On top of these sit zip extraction with progress callbacks, deletion, copying, path
 * rewriting after a storage change, image scaling and free-space queries.
 */
package br.evvotec.gisagri.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import br.evvotec.gisagri.dao.Database;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileManager {

    //Constantes caminhos
    public static final String APP_PATH = "GISagri Mobile";
    public static final String TEMP_FOLDER_GISAGRI = "meta_gisagri_temp";
    public static final String BASEMAPS_PATH = "Basemaps";
    //Constantes armazenamento
    public static final String CONST_STORAGE_DEFAULT = "DEFAULT";
    public static final String CONST_STORAGE_SECONDARY = "EXTERNAL";
    /**
     * Download folder name, placed directly under the app root folder by getDownloadManagerFolder,
     * getDownloadManagerFile and createApplicationDirectories.
     */
    public static final String DOWNLOAD_MANAGER_FOLDER = "temp_download";

    /**
     * The short overloads all pass clearZip as true, so the zip is deleted after a successful
     * extraction; those without useWorkFolder extract into the current environment folder.
     */
    public static String unZip(String path) {
        return unZip(path, true, true, null);
    }

    public static String unZip(String zipFile, UnzipProgressListener unzipProgressListener) {
        return unZip(zipFile, true, true, unzipProgressListener);
    }

    public static String unZip(String zipFile, boolean useWorkFolder) {
        return unZip(zipFile, true, useWorkFolder, null);
    }

    public static String unZip(String zipFile, boolean useWorkFolder, UnzipProgressListener unzipProgressListener) {
        return unZip(zipFile, true, useWorkFolder, unzipProgressListener);
    }

    /**
     * DESCOMPACTAR ARQUIVO ZIP COM STORAGE ACCESS FRAMEWORK
     * @param zipFile   Caminho do zip
     * @param clearZip  Limpar o zip
     * @param useWorkFolder  Descompactar na pasta do ambiente atual (senão, ao lado do zip)
     * @param unzipProgressListener  Listener para progresso do descompactar
     * @return newFileTarget
     */
    public static String unZip(String zipFile, boolean clearZip, boolean useWorkFolder, UnzipProgressListener unzipProgressListener) {
        // Declared outside the try so its path can be returned after the zip has been read and
        // closed.
        File folder;
        try {
            // Verifica a pasta do arquivo
            String filenameZip = zipFile.substring(zipFile.lastIndexOf("/") + 1);
            String filename = filenameZip.substring(0, filenameZip.lastIndexOf('.'));
            String newFileTarget;
            // With the work folder the target is "<work folder>/<name>"; otherwise it is a sibling
            // folder next to the zip, e.g. "/a/b/mapa.zip" gives "/a/b/mapa", created up front
            // with plain File calls.
            if(useWorkFolder){
                newFileTarget = getCurrentWorkFolderOnlyToRead() + "/" + filename;
            }else {
                newFileTarget = zipFile.substring(0, zipFile.lastIndexOf("/") + 1) + filename;
                new File(newFileTarget).mkdirs();
            }
            DocumentFile targetFile;
            DocumentFile docSource;
            OutputStream out;
            folder = new File(newFileTarget);
            DocumentFile currentParentDirectory;
            InputStream is;
            long unzipLengthRead;
            // Abrindo o ZIP FILE
            ZipFile zfile = new ZipFile(zipFile);
            long totalSize = getTotalSize(zfile);
            long totalRead = 0;
            Enumeration<? extends ZipEntry> zEntries = zfile.entries();
            while (zEntries.hasMoreElements()) {
                ZipEntry zipEntry = zEntries.nextElement();
                String zipNestedFileName = zipEntry.getName();
                // Se o path tiver \ substitui por /
                if (zipNestedFileName.contains("\\")) {
                    zipNestedFileName = zipNestedFileName.replace("\\", "/");
                }
                // The canonical-path check rejects any entry whose name, for example through
                // "../", would resolve outside the target folder; the whole extraction then fails
                // and returns null.
                File ze = new File(newFileTarget, zipNestedFileName);
                if (!isInsideFolder(new File(newFileTarget), ze)) {
                    throw new IOException("Entrada do zip fora da pasta de destino: " + zipEntry.getName());
                }
                // Directory entries only create their folder chain and write nothing; the
                // DocumentFile root depends on the mode because createCurrentAndParentFolders
                // walks up from the entry until it meets a folder with the root's name.
                if (zipNestedFileName.endsWith("/")) {
                    if(useWorkFolder){
                        docSource = GISagriApplication.getStorageDirectory();
                        createCurrentAndParentFolders(docSource, ze);
                    }else{
                        docSource = DocumentFile.fromFile(new File(newFileTarget));
                        createCurrentAndParentFolders(docSource, ze);
                    }
                    continue;
                }
                //cria a pasta pai caso já não exista
                if(useWorkFolder){
                    docSource = GISagriApplication.getStorageDirectory();
                    currentParentDirectory = createCurrentAndParentFolders(docSource, ze.getParentFile());
                }else{
                    docSource = DocumentFile.fromFile(new File(newFileTarget));
                    currentParentDirectory = createCurrentAndParentFolders(docSource, ze.getParentFile());
                }
                // Reports 0 for the entry before any of its bytes are copied.
                if(unzipProgressListener != null)
                    unzipProgressListener.onProgress(zipFile, zipNestedFileName, 0);
                is = zfile.getInputStream(zipEntry);
                // An existing file of the same name is reused rather than duplicated; createFile
                // is only called when findFile returns null.
                targetFile = currentParentDirectory.findFile(ze.getName());
                if (targetFile == null) {
                    targetFile = currentParentDirectory.createFile(null, ze.getName());
                }
                // Writing goes through the content resolver so it works both for file-backed and
                // tree-backed DocumentFiles.
                out = GISagriApplication.getAppContext().getContentResolver().openOutputStream(targetFile.getUri());
                byte[] bytes = new byte[1024];
                int len;
                unzipLengthRead = 0;
                // Copies in 1024-byte chunks; after each chunk the percent is computed from bytes
                // already finished in earlier entries plus the current length of the target file.
                while ((len = is.read(bytes)) >= 0) {
                    out.write(bytes, 0, len);
                    unzipLengthRead = targetFile.length();
                    if(unzipProgressListener != null)
                        unzipProgressListener.onProgress(zipFile, zipNestedFileName, getFileDownloadPercent(totalRead + unzipLengthRead, totalSize));
                }
                is.close();
                out.close();
                // Adds only the last length observed for this entry, so the next entry's progress
                // starts from the bytes finished so far.
                totalRead += unzipLengthRead;
            }
            // The zip is removed only after every entry was extracted, because any IOException
            // jumps to the catch before this point.
            zfile.close();
            if (clearZip)
                removeFile(zipFile);
        } catch (java.io.IOException e) {
            ExceptionManager.writeLog("FileManager", "unzip", e);
            return null;
        }
        // The returned path always ends with "/", e.g. ".../PRD/mapa/".
        return folder.getPath() + "/";
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first; a
     * separator is appended to the base before the prefix test so that "/a/bc" is not taken as
     * inside "/a/b".
     */
    private static boolean isInsideFolder(File folder, File item) throws IOException {
        String basePath = folder.getCanonicalPath();
        String itemPath = item.getCanonicalPath();
        return itemPath.equals(basePath) || itemPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Sums the uncompressed sizes reported by each entry's header; java.util.zip reports -1 for an
     * entry whose size is unknown.
     */
    private static long getTotalSize(ZipFile zFile){
        long totalSize = 0;
        Enumeration<? extends ZipEntry> zEntriesSize = zFile.entries();
        while (zEntriesSize.hasMoreElements()) {
            ZipEntry zipEntry = zEntriesSize.nextElement();
            totalSize += zipEntry.getSize();
        }
        return totalSize;
    }

    /**
     * Integer percent of current over total, e.g. current 250 and total 1000 give 25000 / 1000 =
     * 25; a zero or negative value on either side yields 0 instead of dividing.
     */
    private static int getFileDownloadPercent(long current, long total) {
        if(current > 0 && total > 0) {
            return Math.round(current * 100 / total);
        }
        else
            return 0;
    }

    /**
     * Cria pasta atual e pastas pais
     * @param rootFolder Pasta raiz a partir da qual as pastas são criadas
     * @param itemEntry Pasta a ser criada junto com as pastas pai
     * @return A pasta criada ou encontrada, ou a raiz quando itemEntry é nulo
     */
    private static DocumentFile createCurrentAndParentFolders(DocumentFile rootFolder, File itemEntry) {
        DocumentFile parentDirectory = rootFolder;
        if(itemEntry != null) {
            List<File> folders = new LinkedList<>();
            //cria a pasta atual e pastas pai
            while (!itemEntry.getName().toUpperCase().equals(parentDirectory.getName().toUpperCase())) {
                folders.add(0, itemEntry);
                itemEntry = itemEntry.getParentFile();
            }
            //itera cada pasta existente dentro do zip e cria/encontra no storage.
            for (File folder : folders) {
                // Existence is tested on the plain File path, and the result decides between
                // createDirectory and findFile on the DocumentFile side.
                if (!folder.exists()) {
                    parentDirectory = parentDirectory.createDirectory(folder.getName());
                } else {
                    parentDirectory = parentDirectory.findFile(folder.getName());
                }
            }
        }
        return parentDirectory;
    }

    /**
     * Verifica se o caminho do aplicativo está configurado para padrão ou externo
     * @return Retorna se o caminho utiliza o padrão do Android ou externo(SDCARD)
     */
    public static boolean usingDefaultStorage() {
        // The preference value is the receiver of equals only as an argument, so an unset value
        // simply yields false.
        return CONST_STORAGE_DEFAULT.equals(PreferenceManager.getInstance().getGeneralPreferences("StorageDirectory"));
    }

    /**
     * Descompacta um arquivo
     *
     * @param fileZip Caminho completo do arquivo Dest / teste13.zip
     * @return Retorna o local de onde foi descompactado o arquivo
     */
    public static String unzipFile(String fileZip) {
        String rootPath = null;
        try {
            String zipFile = fileZip;
            String zipFileRoot = fileZip.substring(fileZip.lastIndexOf('/') + 1);
            String unZipLocation = zipFileRoot.substring(0, zipFileRoot.lastIndexOf('.'));
            // Unlike unZip this always extracts into the current environment folder and writes
            // with plain FileOutputStream, so it relies on direct file access to that path.
            unZipLocation = getCurrentWorkFolderOnlyToRead() + "/" + unZipLocation + '/';
            rootPath = unZipLocation;

            ZipFile zfile = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> zEntries = zfile.entries();
            while (zEntries.hasMoreElements()) {
                ZipEntry zipEntry = zEntries.nextElement();
                String zipNestedPath = zipEntry.getName();
                if(zipNestedPath.contains("\\")) {
                    zipNestedPath = zipNestedPath.replace("\\", "/");
                }

                File ze = new File(unZipLocation, zipNestedPath);
                // Same containment rule as unZip: an entry resolving outside the target folder
                // aborts the extraction and the method returns null.
                if (!isInsideFolder(new File(unZipLocation), ze)) {
                    throw new IOException("Entrada do zip fora da pasta de destino: " + zipEntry.getName());
                }

                if (zipNestedPath.endsWith("/")) {
                    ze.mkdirs();
                    continue;
                }
                // Parents are created even when the archive has no explicit directory entry for
                // them.
                File pze = ze.getParentFile();
                if (pze != null) {
                    pze.mkdirs();
                }
                InputStream is = zfile.getInputStream(zipEntry);
                FileOutputStream fos = new FileOutputStream(ze);
                byte[] bytes = new byte[1024];
                int len;
                while ((len = is.read(bytes)) >= 0) {
                    fos.write(bytes, 0, len);
                }
                is.close();
                fos.close();
            }
            zfile.close();
            // The zip is deleted after all entries are written, through removeFile so that the
            // current storage mode decides how.
            removeFile(fileZip);//Removendo zip descompactado
        } catch (java.io.IOException exp) {
            ExceptionManager.writeLog("FileManager", "unzip", exp);
            return null;
        } catch (Exception e) {
            ExceptionManager.writeLog("FileManager", "unzip", e);
            return null;
        }
        return rootPath;
    }

    /**
     * Local raiz dos arquivos do App Ex: /mnt/sdcard/GISagri Mobile
     *
     * @return retorna o local raiz de onde os arquivos estão sendo trabalhados
     */
    public static String getAppPath() {
        return APP_PATH;
    }



    /**
     * Local do ambiente atual Ex: mnt/sdcard/GISagri Mobile/QAS
     *
     * @return String com o caminho do arquivo
     */
    public static String getCurrentWorkFolderOnlyToRead() {
        // Builds "<storage root>/GISagri Mobile/<ambiente>", e.g. environment "QAS" gives
        // ".../GISagri Mobile/QAS"; the environment value is taken as stored.
        String prodName = PreferenceManager.getInstance().getGeneralPreferences("ambiente");
        return GISagriApplication.getStorageDirectoryOnlyToRead() + "/" + getAppPath() + "/" + prodName;
    }

    /**
     * Local do ambiente atual Ex: mnt/sdcard/GISagri Mobile/QAS
     *
     * @return DocumentFile da pasta do ambiente
     */
    public static DocumentFile getCurrentWorkFolder() {
        String prodName = PreferenceManager.getInstance().getGeneralPreferences("ambiente");
        // Requires both the app folder and the environment folder to exist already, since each
        // findFile returns null when the name is absent.
        return GISagriApplication.getStorageDirectory().findFile(getAppPath()).findFile(prodName);
    }

    /**
     * Local da pasta raiz do aplicativo no armazenamento Ex: mnt/sdcard/GISagri Mobile
     *
     * @return DocumentFile da pasta raiz
     */
    public static DocumentFile getPrincipalSystemFolder() {
        return GISagriApplication.getStorageDirectory().findFile(getAppPath());
    }

    /**
     * Local da pasta raiz do aplicativo no armazenamento Ex: mnt/sdcard/GISagri Mobile
     *
     * @return File da pasta raiz
     */
    public static File getPrincipalSystemFolderOnlyToRead() {
        return new File(GISagriApplication.getStorageDirectoryOnlyToRead(), APP_PATH);
    }

    /**
     * Local da pasta de download
     *
     * @return File da pasta de download
     */
    public static File getDownloadManagerFolder() {
        // Default storage uses plain File access; mkdir creates only the last level, so the app
        // root folder must already exist.
        if(FileManager.usingDefaultStorage()) {
            File downloadFolder = new File(getPrincipalSystemFolderOnlyToRead().getAbsolutePath() + "/" + DOWNLOAD_MANAGER_FOLDER);
            if(!downloadFolder.exists())
                downloadFolder.mkdir();
            return downloadFolder;
        }
        // Outside default storage the folder is found or created through DocumentFile and then
        // converted back to a File path for callers.
        DocumentFile storageFolder = getPrincipalSystemFolder();
        DocumentFile dFile = storageFolder.findFile(DOWNLOAD_MANAGER_FOLDER);
        if(dFile == null) {
            dFile = storageFolder.createDirectory(DOWNLOAD_MANAGER_FOLDER);
        }
        return getFileFromDocumentFile(dFile);
    }

    /**
     * Local de um arquivo de download
     *
     * @return File do arquivo na pasta de download
     */
    public static File getDownloadManagerFile(String fileName) {
        // Same folder handling as getDownloadManagerFolder, then the file name is appended; the
        // file itself is not created.
        if(FileManager.usingDefaultStorage()) {
            File downloadFolder = new File(getPrincipalSystemFolderOnlyToRead().getAbsolutePath() + "/" + DOWNLOAD_MANAGER_FOLDER);
            if(!downloadFolder.exists())
                downloadFolder.mkdir();
            return new File(getPrincipalSystemFolderOnlyToRead().getAbsolutePath() + "/" + DOWNLOAD_MANAGER_FOLDER + "/" + fileName);
        }
        DocumentFile storageFolder = getPrincipalSystemFolder();
        DocumentFile dFile = storageFolder.findFile(DOWNLOAD_MANAGER_FOLDER);
        if(dFile == null) {
            dFile = storageFolder.createDirectory(DOWNLOAD_MANAGER_FOLDER);
        }
        File dFolder = getFileFromDocumentFile(dFile);
        return new File(dFolder.getAbsolutePath() + "/" + fileName);
    }

    /**
     * Pasta de basemaps Ex: mnt/sdcard/GISagri Mobile/Basemaps
     *
     * @return DocumentFile da pasta de basemaps
     */
    public static DocumentFile getBasemapsFolder() {
        return getPrincipalSystemFolder().findFile(BASEMAPS_PATH);
    }

    /**
     * Pasta de basemaps Ex: mnt/sdcard/GISagri Mobile/Basemaps
     *
     * @return File da pasta de basemaps
     */
    public static File getBasemapsFolderOnlyToRead() {
        return new File(getPrincipalSystemFolderOnlyToRead(), BASEMAPS_PATH);
    }

    /**
     * Relative form of the work folder, "GISagri Mobile/<ambiente>", for callers that join it to
     * another root.
     */
    public static String getSufixWorkFolderToRead() {

        String prodName = PreferenceManager.getInstance().getGeneralPreferences("ambiente");
        return getAppPath() + "/" + prodName;

    }

    /**
     * Criar um novo diretório e subdiretórios.
     * Exemplo: GISagri/DEV
     *
     * @param createDirectory Informar nome do diretório para criacao
     * @return Retorna sempre verdadeiro.
     */
    public static boolean createDirectory(String createDirectory) {
        // Only the File view decides whether anything is created; the result is true in every
        // case, created or not.
        DocumentFile folder = GISagriApplication.getStorageDirectory();
        File item = new File(GISagriApplication.getStorageDirectoryOnlyToRead(), createDirectory);
        if (!item.exists()) {
            createCurrentAndParentFolders(folder, item);
        }
        return true;
    }

    /**
     * Like createDirectory but with an absolute File that must lie under a folder named like the
     * storage root.
     */
    public static void createDirectoryFromPath(File item) {
        DocumentFile folder = GISagriApplication.getStorageDirectory();
        if (!item.exists()) {
            createCurrentAndParentFolders(folder, item);
        }
    }

    /**
     * Criar as pastas e subpastas essenciais do app.
     *
     * @param excludePastData Criar as pastas e subpastas essenciais do app excluindo os arquivos existentes.
     * @return retorna resultado da criação
     */
    public static boolean createApplicationDirectories(boolean excludePastData) {
        // Deletion runs first so that the folders below are rebuilt empty.
        if(excludePastData) {
            FileManager.clearData();
        }
        //Diretório GISagri
        File basePath = new File(GISagriApplication.getStorageDirectoryOnlyToRead() + "/" + APP_PATH);
        if (!basePath.isDirectory()) {
            if (!createDirectory(APP_PATH))
                return false;
        }
        //DEV
        File path = new File(basePath.toString(), "DEV");
        if (!path.isDirectory()) {
            if (!createDirectory(APP_PATH + "/DEV"))
                return false;
        }
        //QAS
        path = new File(basePath.toString(), "QAS");
        if (!path.isDirectory()) {
            if (!createDirectory(APP_PATH + "/QAS"))
                return false;
        }
        //PRD
        path = new File(basePath.toString(), "PRD");
        if (!path.isDirectory()) {
            if (!createDirectory(APP_PATH + "/PRD"))
                return false;
        }
        //Basemaps
        path = new File(basePath.toString(), BASEMAPS_PATH);
        if (!path.isDirectory()) {
            if (!createDirectory(APP_PATH + "/" + BASEMAPS_PATH))
                return false;
        }
        //MetaDados
        path = new File(basePath.toString(), ".metadata");
        if (!path.isDirectory()) {
            if (!createDirectory(APP_PATH + "/.metadata"))
                return false;
        }
        //verifica se já existe o caminho da pasta de download, se não, cria todo o caminho
        path = new File(basePath.toString(), DOWNLOAD_MANAGER_FOLDER);
        if (!path.isDirectory()) {
            if (!createDirectory(APP_PATH + "/" + DOWNLOAD_MANAGER_FOLDER))
                return false;
        }
        return true;
    }

    private static void clearData() {
        try {
            // Deletes the app folder inside the app-specific external files directory, whichever
            // storage is currently selected; failures are only logged.
            File dir = new File(GISagriApplication.getAppContext().getExternalFilesDir(null) + File.separator + APP_PATH);
            if (dir.exists()) {
                deleteDirectory(dir);
            }
        } catch (Exception e) {
            Log.e("clearData", e.getMessage());
        }
    }

    /**
     * Deleta um arquivo
     *
     * @param pathFile Caminho do arquivo
     * @return Retorna o resultado de arquivo deletado
     */
    public static boolean removeFile(String pathFile) {
        File deleteFile = new File(pathFile);
        // Plain File deletion is used for default storage or for any path inside the app-specific
        // external files directory; other paths are mapped to a DocumentFile first.
        if (usingDefaultStorage() || pathFile.contains(GISagriApplication.getAppContext().getExternalFilesDir(null).getPath())) {
            return removeFile(deleteFile);
        } else {
            // When no DocumentFile can be found for the path the argument is null, the call inside
            // removeFile(DocumentFile) throws and is logged, and the result is still true.
            return removeFile(getDocumentFileFromFile(deleteFile));
        }
    }

    /**
     * Deleta um arquivo
     *
     * @param item Arquivo a ser deletado
     * @return Retorna o resultado de arquivo deletado
     */
    public static boolean removeFile(DocumentFile item) {
        try {
            // Children are removed before the folder itself; the result is true whether or not any
            // delete succeeded or an exception was caught.
            if (item.isDirectory()) {
                for (DocumentFile it : item.listFiles()) {
                    removeFile(it);
                }
            }
            item.delete();
        } catch (Exception e) {
            ExceptionManager.writeLog("FileManager", "removeFile", e);
            return true;
        }

        return true;
    }

    /**
     * Deleta um arquivo
     *
     * @param item Arquivo a ser deletado
     * @return Retorna o resultado de arquivo deletado
     */
    public static boolean removeFile(File item) {
        try {
            // Same recursion as the DocumentFile variant; an exception, for example from a null
            // listing, is logged and the result stays true.
            if (item.isDirectory()) {
                for (File it : item.listFiles()) {
                    removeFile(it);
                }
            }

            item.delete();
        } catch (Exception e) {
            ExceptionManager.writeLog("FileManager", "removeFile", e);
        }
        return true;
    }

    /**
     * Grava um texto dentro de um arquivo
     *
     * @param line     Linha a ser gravada
     * @param filePath Caminho do arquivo
     * @param append   Efetuar append
     */
    public static void writeTextFile(String line, String filePath, boolean append) {
        try {
            // filePath is relative to the current environment folder; createNewFile needs the
            // parent folders to exist already.
            File file = new File(getCurrentWorkFolderOnlyToRead() + "/" + filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            file.setWritable(true);
            FileOutputStream fOut = new FileOutputStream(file, append);
            try {
                // Each call writes one line ending in "\n", encoded with the platform default
                // charset; append false replaces the file content.
                fOut.write(String.format("%s\n", line).getBytes());
            } finally {
                fOut.close();
            }

        } catch (java.io.IOException exp) {
            ExceptionManager.writeLog("FileManager", "writeTextFile", exp);
        }
    }

    /**
     * Registra um evento no log
     *
     * @param text Linha a ser gravado
     */
    public static void writeEventLog(String text) {
        try {
            ExceptionManager.logInfo(text);
        } catch (Exception exp) {
            ExceptionManager.writeLog("FileManager", "writeEventLog", exp);
        }
    }

    /**
     * MOVER ARQUIVOS ENTRE UM DISPOSITIVO DE ARMAZENAMENTO
     * @param from Arquivo de origem
     * @param to Arquivo de destino
     * @throws Exception
     */
    public static void moveFiles(File from, File to) throws Exception {
        // Only a rename; nothing happens when the source does not exist.
        if (from.exists()) {
            from.renameTo(to);
        }
    }

    /**
     * MOVER ARQUIVOS ENTRE UM DISPOSITIVO DE ARMAZENAMENTO
     * @param from Arquivo de origem
     * @param to Arquivo de destino
     * @throws Exception
     */
    public static void moveFiles(File from, DocumentFile to) throws Exception {
        moveFiles(DocumentFile.fromFile(from), to);
    }

    /**
     * MOVER ARQUIVOS ENTRE UM DISPOSITIVO DE ARMAZENAMENTO OU LUGARES DIFERENTES DO APLICATIVO
     * @param from Arquivo de origem
     * @param to Arquivo de destino
     * @throws Exception
     */
    public static void moveFiles(DocumentFile from, File to) throws Exception {
        moveFiles(from, DocumentFile.fromFile(to));
    }

    /**
     * Copies content through the content resolver; for a file the destination must already exist
     * as a DocumentFile, and for a folder it must be a directory that receives the children.
     */
    public static void moveFiles(DocumentFile from, DocumentFile to) throws Exception {
        if (from.isDirectory() == false) {
            InputStream is =
                    GISagriApplication.getAppContext().getContentResolver().openInputStream(from.getUri());
            OutputStream out =
                    GISagriApplication.getAppContext().getContentResolver().openOutputStream(to.getUri());
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Reads in 1024-byte chunks and stops on end of stream.
            while ((len = is.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            is.close();
            out.close();
        } else {
            // For each child, any same-named item in the destination is deleted first, then a
            // fresh folder or file is created and the child is copied into it recursively.
            for (DocumentFile it : from.listFiles()) {
                DocumentFile fileTo = to.findFile(it.getName());
                if(fileTo != null) {
                    fileTo.delete();
                }
                moveFiles(it, it.isDirectory() ? to.createDirectory(it.getName()) : to.createFile(null, it.getName()));
            }
        }
    }

    /**
     * Copiar um arquivo
     *
     * @param origem  Caminho origem
     * @param destino Caminho destino
     * @throws IOException
     */
    public static void copy(File origem, File destino) throws IOException {
        // Byte copy in 1024-byte chunks; the destination is created or truncated, and both streams
        // are closed only when no exception occurs.
        InputStream is = new FileInputStream(origem);
        OutputStream os = new FileOutputStream(destino);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = is.read(buf)) > 0) {
            os.write(buf, 0, len);
        }
        is.close();
        os.close();
    }

    /**
     * Maps an absolute File under the storage root to its DocumentFile by descending one findFile
     * per path segment.
     */
    public static DocumentFile getDocumentFileFromFile(File targetPath){
        DocumentFile targetFile = null;
        if(targetPath != null) {
            DocumentFile rootDFolder = GISagriApplication.getStorageDirectory();
            File rootFolder = GISagriApplication.getStorageDirectoryOnlyToRead();
            List<File> folders = new LinkedList<>();
            //monta a lista do caminho, da raiz do armazenamento até o item
            while (!targetPath.getPath().toUpperCase().equals(rootFolder.getPath().toUpperCase())) {
                folders.add(0, targetPath);
                targetPath = targetPath.getParentFile();
            }
            // When the item is the root itself the list is empty and the result stays null.
            if(folders.size() > 0)
                targetFile = rootDFolder;
            //encontra cada item do caminho no storage.
            for (File folder : folders) {
                // A missing segment makes findFile return null, and the next step would then be
                // called on null.
                targetFile = targetFile.findFile(folder.getName());
            }
        }
        return targetFile;
    }

    public static File getFileFromDocumentFile(DocumentFile documentFile){
        //Selecionar o diretório destino
        try {
            // Keeps only the text after the last colon of the URI path, e.g. ".../primary:GISagri
            // Mobile/temp_download" gives "GISagri Mobile/temp_download"; a path without a colon
            // is kept whole.
            File parent = new File(documentFile.getUri().getPath());
            String path = parent.getAbsolutePath().split(":")[parent.getAbsolutePath().split(":").length-1];

            // With default storage the path is used as it stands; otherwise it is taken as
            // relative to the storage root. Any exception gives null.
            if(usingDefaultStorage()) {
                return new File(path);
            }
            return new File(GISagriApplication.getStorageDirectoryOnlyToRead(), path);
        }catch (Exception ex){
            ExceptionManager.writeLog("FileManager", "getFileFromDocumentFile", ex);
        }
        return null;
    }

    /**
     * Copiar um arquivo
     *
     * @param uri     Caminho origem
     * @param destino Caminho destino
     * @throws IOException
     */
    public static DocumentFile copy(Uri uri, DocumentFile destino) throws IOException {
        DocumentFile file1 = null;
        try {
            byte[] buffer = new byte[1024];
            DocumentFile itemOrigem = DocumentFile.fromSingleUri(GISagriApplication.getAppContext(), uri);
            // When the destination already has an item with the source's name, it is returned and
            // nothing is copied.
            file1 = destino.findFile(itemOrigem.getName());
            if(file1 == null){
                // New copies get the current time in milliseconds as a prefix, e.g. source
                // "foto.jpg" at 12345 ms becomes "12345foto.jpg".
                String newNameOrigin = (new Date().getTime()) + itemOrigem.getName();
                DocumentFile to = destino.createFile(null, newNameOrigin);
                file1 = to;
                OutputStream out = null;
                InputStream is = null;
                try {
                    is = GISagriApplication.getAppContext().getContentResolver().openInputStream(uri);
                    out = GISagriApplication.getAppContext().getContentResolver().openOutputStream(to.getUri());
                    int read = 0;
                    // Transfer bytes from in to out
                    while ((read = is.read(buffer)) > 0) {
                        // Writes only the bytes read in this pass by copying that slice of the
                        // buffer.
                        out.write(Arrays.copyOfRange(buffer, 0, Math.max(0, read)));
                    }
                } catch (Exception exp) {
                    ExceptionManager.writeLog("FileManager", "copy", exp);
                    throw exp;
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                }
            }
        }
        catch (Throwable $ex) {
            // Any failure, already logged inside the copy, is passed on to the caller unchanged.
            throw $ex;
        }
        return file1;
    }

    /**
     * Rewrites stored absolute paths after the storage location changes, replacing every
     * occurrence of the old root with the current app root, e.g. "/old/GISagri
     * Mobile/PRD/x.geodatabase" with oldStoragePath "/old/GISagri Mobile" becomes "<new
     * root>/PRD/x.geodatabase".
     */
    public static void updatePathAfterChangeStorage(String oldStoragePath){
        String newStoragePath = getPrincipalSystemFolderOnlyToRead().getAbsolutePath();
        //Parametros
        String pathMapaApoio = PreferenceManager.getInstance().getEnvironmentPreference("PathMapaApoio");
        if(pathMapaApoio.isEmpty() == false) {
            // Empty preferences are skipped so that an unset value is not written back.
            String newMapaApoio = pathMapaApoio.replace(oldStoragePath, newStoragePath);
            PreferenceManager.getInstance().setEnvironmentPreference("PathMapaApoio", newMapaApoio);
        }

        String gdbMapaApoio = PreferenceManager.getInstance().getEnvironmentPreference("GDBMapaApoio");
        if(gdbMapaApoio.isEmpty() == false) {
            String newGdbMapaApoio = gdbMapaApoio.replace(oldStoragePath, newStoragePath);
            PreferenceManager.getInstance().setEnvironmentPreference("GDBMapaApoio", newGdbMapaApoio);
        }

        String pathGeocode = PreferenceManager.getInstance().getEnvironmentPreference("PathGeocode");
        if(pathGeocode.isEmpty() == false) {
            String newPathGeocode = pathGeocode.replace(oldStoragePath, newStoragePath);
            PreferenceManager.getInstance().setEnvironmentPreference("PathGeocode", newPathGeocode);
        }

        String pathNetwork = PreferenceManager.getInstance().getEnvironmentPreference("PathNetwork");
        if(pathNetwork.isEmpty() == false) {
            String newPathNetwork = pathNetwork.replace(oldStoragePath, newStoragePath);
            PreferenceManager.getInstance().setEnvironmentPreference("PathNetwork", newPathNetwork);
        }

        String clientPathLogo = PreferenceManager.getInstance().getGeneralPreferences("clientPathLogo");
        if(clientPathLogo.isEmpty() == false) {
            String newClientPathLogo = clientPathLogo.replace(oldStoragePath, newStoragePath);
            PreferenceManager.getInstance().setGeneralPreferences("clientPathLogo", newClientPathLogo);
        }
        // The same old-to-new replacement is applied to the unzip paths of runtime maps and
        // offline basemaps and to stored file paths in the database.
        Database.TABLE_GIS_MAPA_RUNTIME.updateAllUnzipPaths(oldStoragePath, newStoragePath);
        Database.TABLE_GIS_BASEMAP_OFFLINE.updateAllUnzipPaths(oldStoragePath, newStoragePath);
        Database.TABLE_FILE.updateAllPaths(oldStoragePath, newStoragePath);
    }

    public static class Camera {
        public static Uri getOutputMediaFileUri() {
            return Uri.fromFile(getOutputMediaFile());
        }

        public static File getOutputMediaFile() {
            // Camera photos go under the app-specific external files directory, in "GISagri
            // Mobile/<ambiente>/Anexos/FeatureServices", created on demand; null is returned when
            // the folders cannot be made.
            File mediaStorageDir = new File(GISagriApplication.getAppContext().getExternalFilesDir(null), FileManager.getSufixWorkFolderToRead() + "/Anexos/FeatureServices");
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    Log.e("getOutputMediaFile", "Falha ao criar diretorio");
                    return null;
                }
            }
            // Names carry a timestamp to the second, e.g. "GISAgri_<date>_<time>.jpg", so two
            // captures in the same second produce the same name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            return new File(mediaStorageDir.getPath() + File.separator + "GISAgri_" + timeStamp + ".jpg");
        }
    }

    public static Bitmap createThumbnail(File imgFileOrigem) throws Exception {
        return createThumbnail(BitmapFactory.decodeFile(imgFileOrigem.getAbsolutePath()));
    }

    public static Bitmap createThumbnail(InputStream imgInputStream) throws Exception {
        return createThumbnail(BitmapFactory.decodeStream(imgInputStream));
    }

    /**
     * Halves width and height using integer division, e.g. 1001x600 becomes 500x300, then
     * re-encodes as JPEG at quality 100 and decodes the bytes back into the returned bitmap.
     */
    public static Bitmap createThumbnail(Bitmap bitmap) throws Exception {
        if (bitmap != null) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
        } else {
            // A null bitmap, from a file or stream that could not be decoded, is reported as an
            // exception.
            throw new Exception("inputStream N\ufffdo pode ser nulo");
        }
        ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageStream);
        return BitmapFactory.decodeByteArray(imageStream.toByteArray(), 0, imageStream.toByteArray().length);
    }

    /**
     * Overwrites the source image in place with a half-size JPEG at the given quality, from 0 to
     * 100.
     */
    public static void compress(File imgFileOrigem, int quality) throws java.io.IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(imgFileOrigem.getAbsolutePath());
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
        FileOutputStream fileOut = new FileOutputStream(imgFileOrigem);
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOut);
        fileOut.flush();
        fileOut.close();
    }

    public static String getPath(Context context, Uri uri) {
        String filePath;
        if (uri == null)
            return null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        //Uri de documento: consulta a MediaStore pelo id
        if (uri.getPath().contains(":")) {
            String document_id = uri.getPath().split(":")[1];
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media._ID + "=" + document_id, null, null);
        } else {
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
        }
        // Falls back to the URI's own path when the query returns no cursor or no row.
        if (cursor != null) {
            if (cursor.moveToFirst())
                filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            else
                filePath = uri.getPath();
            cursor.close();
        } else {
            filePath = uri.getPath();
        }
        return filePath;
    }

    /**
     * Deletar um diretório
     *
     * @param file Diretório a ser deletado
     */
    public static void deleteDirectory(final File file) {
        // Deletes depth-first, emptying each folder before removing it, since File.delete does not
        // remove a non-empty directory.
        if (file.exists()) {
            if (!file.isDirectory()) {
                // item is a file
                file.delete();
            } else {
                // item is a directory
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
                file.delete();
            }
        }
    }

    //Diretório GISAgri Link
    private static File getGISagriLinkDirectory() {
        // The "GISagri Link" folder sits directly in the storage root, beside the app folder, and
        // is created through DocumentFile when missing.
        File basePath = new File(GISagriApplication.getStorageDirectoryOnlyToRead(), "GISagri Link");
        if (!basePath.exists())
            createDirectory("GISagri Link");
        return basePath;
    }

    /**
     * Creates every folder of extraPath under "GISagri Link" and returns the deepest one as a
     * File, or null when the conversion fails.
     */
    public static File createGISagriLinkDirectory(String extraPath) {
        File newFolder = getGISagriLinkDirectory();
        newFolder = new File(newFolder.getPath() + File.separator + extraPath);
        return getFileFromDocumentFile(createCurrentAndParentFolders(GISagriApplication.getStorageDirectory(), newFolder));
    }

    /**
     * Searches root recursively for a file whose name ends with typeExtension; without
     * findLastModified it returns the first match in listing order.
     */
    public static File findFileByType(File root, String typeExtension, boolean findLastModified, boolean deleteDumps) {
        File fileLastModified = null;
        if (root.isFile()) {
            if (root.getName().endsWith(typeExtension)) {
                return root;
            } else if(deleteDumps) {
                // With deleteDumps, sidecar files named with the extension plus "-wal" or "-shm"
                // are deleted while searching and never returned.
                if (root.getName().endsWith(typeExtension + "-wal") || root.getName().endsWith(typeExtension + "-shm")){
                    root.delete();
                    return null;
                }
            }
        } else if (root.isDirectory()) {
            //Encontrara todos os arquivos e limpar os conflitos
            long maxLength = 0;
            for (File f : root.listFiles()) {
                File lastModified = findFileByType(f, typeExtension, findLastModified, deleteDumps);
                if (lastModified != null) {
                    if (findLastModified == false) {
                        return lastModified;
                    } else if(lastModified.lastModified() > maxLength){
                        maxLength = lastModified.lastModified();
                        if(deleteDumps && fileLastModified != null)
                            fileLastModified.delete();
                        fileLastModified = lastModified;
                    } else if(deleteDumps && lastModified != null){
                        lastModified.delete();
                    }
                }
            }
        }
        return fileLastModified;
    }

    /**
     * Divides by 1024 while the value exceeds 1000 and counts the steps, truncating each time,
     * e.g. 1500000 becomes 1464 then 1, count 2, giving "1Mb"; values up to 1000 stay in bytes.
     */
    public static String fileSizeConversionToShow(long bytes) {
        int cont = 0;
        long divBytes = bytes;
        String typeName[] = {"bytes", "Kb", "Mb", "Gb", "Tb"};
        while (divBytes > 1000) {
            divBytes /= 1024;
            cont++;
        }
        switch (cont) {
            case 1:
                return divBytes + typeName[cont];
            case 2:
                return divBytes + typeName[cont];
            case 3:
                return divBytes + typeName[cont];
            case 4:
                return divBytes + typeName[cont];
            default:
                return divBytes + typeName[0];
        }
    }

    /**
     * Sums file lengths recursively; directory must be a listable folder, as listFiles is not
     * checked for null.
     */
    public static long folderSize(File directory) {
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }

    public static Bitmap toBitmap(int drawableRes) {
        Drawable drawable = GISagriApplication.getAppContext().getResources().getDrawable(drawableRes);
        // A BitmapDrawable already holds a bitmap, which is returned directly.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Other drawables are drawn onto a new ARGB_8888 bitmap at their intrinsic size, with
        // bounds set to the full canvas.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * CONSULTAR ESPAÇO LIVRE PARA ARMAZENAMENTO
     *
     * @return bytes disponíveis na pasta raiz do aplicativo
     */
    public static long getFreeSpace() {
        // Free bytes on the filesystem holding the app root folder, e.g. a block size of 4096 with
        // 1000 available blocks gives 4096000.
        StatFs stat = new StatFs(FileManager.getPrincipalSystemFolderOnlyToRead().getPath());
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
    }

    /**
     * Copies a raw resource into outFile in 1024-byte chunks; both streams are closed even when a
     * write fails.
     */
    public static void copyFileFromRaw(int rawRes, Context context, File outFile) throws IOException {
        InputStream ins = context.getResources().openRawResource(rawRes);
        OutputStream out = new FileOutputStream(outFile.getPath());
        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = ins.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            ins.close();
            out.close();
        }
    }

    /**
     * CONSULTAR SE EXISTE CARTÃO DE MEMÓRIA
     *
     * @return verdadeiro quando existe um cartão de memória
     */
    public static boolean hasSdCards() {
        return getSdCard() != null;
    }

    /**
     * RETORNAR O CARTÃO DE MEMÓRIA
     *
     * @return pasta do cartão de memória ou null quando não existe
     */
    public static File getSdCard() {
        try {
            // Returns the first readable directory under "/storage/" that is not the app's
            // external files directory and whose name does not contain "emulated"; the listing
            // order decides which one when there are several, and any exception gives null.
            for (File mount : new File("/storage/").listFiles()) {
                if (!mount.getAbsolutePath().equalsIgnoreCase(GISagriApplication.getAppContext().getExternalFilesDir(null).getAbsolutePath())) {
                    if (mount.isDirectory() && mount.canRead()) {
                        if (!mount.getName().contains("emulated")) {
                            return mount;
                        }
                    }
                }
            }
        } catch (Exception s) {
            s.printStackTrace();
        }
        return null;
    }

    /**
     * VALIDAR SE EXISTE UM CAMINHO DO ARMAZENAMENTO ESCOLHIDO PARA O APLICATIVO
     * @param storageName Armazenamento escolhido (DEFAULT ou externo)
     * @return verdadeiro quando o armazenamento existe e tem espaço livre
     */
    public static boolean hasFreeSpace(String storageName) {
        // The base directory is the app-specific external files directory for the default storage
        // and the memory card otherwise; with no card found the result is false.
        File pathAppFileBase = FileManager.getPrincipalSystemFolderOnlyToRead();
        File pathFileBase;
        if(CONST_STORAGE_DEFAULT.equals(storageName)) {
            pathFileBase = GISagriApplication.getAppContext().getExternalFilesDir(null);
        }else{
            pathFileBase = getSdCard();
        }
        if(pathFileBase != null) {
            StatFs statSD = new StatFs(pathFileBase.getPath());
            StatFs statExterno = new StatFs(pathAppFileBase.getPath());
            long bytesAvailableToSDSystem = statSD.getBlockSizeLong() * statSD.getAvailableBlocksLong();
            long bytesAvailableExternoSystem = statExterno.getBlockSizeLong();
            return bytesAvailableToSDSystem > bytesAvailableExternoSystem;
        }else
            return false;
    }

    /**
     * Metodo para retornar bytes de um arquivo.
     *
     * @param file arquivo
     * @return bytes do arquivo
     * @throws IOException
     */
    public static byte[] getbytes(File file) throws IOException {
        //Metodo para retornar bytes de um arquivo
        byte[] bytesArray = new byte[(int) file.length()];
        // The buffer is sized from file.length() cast to int and filled by one read call.
        FileInputStream fis = new FileInputStream(file);
        fis.read(bytesArray); //read file into bytes[]
        fis.close();
        return bytesArray;
    }

    /**
     * Called by unZip with 0 when an entry starts and with the overall percent after each chunk of
     * that entry.
     */
    public interface UnzipProgressListener {
        void onProgress(String zipPath, String zipEntryItem, int progressPercent);
    }
}
