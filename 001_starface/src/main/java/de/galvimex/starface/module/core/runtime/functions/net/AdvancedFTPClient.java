/*
 * Extends the Commons Net FTP client with a single connect-and-login call and recursive uploads of
 * a local file or directory tree. connect must succeed first. storeSource then runs an inner
 * DirectoryWalker that mirrors each local directory by entering or creating it on the server,
 * storing its files, and stepping back up. In safe mode every file and directory is written under
 * a name with the "-in" suffix and renamed to its real name only once complete, so final names
 * appear on the server after their contents. Messages go to an optional log4j Logger.
 */
package de.galvimex.starface.module.core.runtime.functions.net;

import de.galvimex.starface.helpers.LogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.logging.log4j.Logger;

public class AdvancedFTPClient extends FTPClient {

    /**
     * Appended to names during safe-mode uploads and removed again by rename; for example,
     * report.csv is first stored as report.csv-in.
     */
    private static final String SAFE_MODE_SUFFIX = "-in";
    private String server;
    private String userName;
    private String password;
    private boolean useSafeMode;
    /**
     * Directory entered right after login; a null or empty value keeps the server's login
     * directory.
     */
    private String initialServerWorkingDirectory;
    private Logger log;

    public AdvancedFTPClient(
            String server,
            String userName,
            String password,
            boolean useSafeMode,
            String initialWorkingDirectory,
            Logger log) {
        this.useSafeMode = useSafeMode;
        this.server = server;
        this.userName = userName;
        this.password = password;
        this.initialServerWorkingDirectory = initialWorkingDirectory;
        this.log = log;
    }

    /**
     * Steps run in protocol order: open the socket, check the greeting, switch to passive mode
     * before any data transfer, log in, then set binary type so files are copied byte for byte.
     * Any refusal is logged with the server reply and returns false; socket errors surface as
     * IOException.
     */
    public boolean connect() throws IOException {
        connect(server);
        logIt("Connecting to FTP server '" + server + "'" ,LogLevel.DEBUG);

        // connect(String) returns even when the server refuses, so the greeting reply code has to
        // be checked here.
        if (!FTPReply.isPositiveCompletion(getReplyCode())) {
            logIt("FTP server refused connection: " + getReplyString(), LogLevel.ERROR);
            return false;
        }
        logIt("Connected to FTP server: " + getReplyString(),LogLevel.DEBUG);
        enterLocalPassiveMode();
        if (!login(userName, password)) {
            logIt("Login to FTP server failed: " + getReplyString(),LogLevel.ERROR);
            return false;
        }
        setFileType(BINARY_FILE_TYPE);

        // This goes through the overriding changeWorkingDirectory, so a missing initial directory
        // is created before being entered.
        if (StringUtils.isNotEmpty(initialServerWorkingDirectory)) {
            if (!changeWorkingDirectory(initialServerWorkingDirectory)) {
                logIt("Cannot change working Directory to " + initialServerWorkingDirectory + getReplyString(),LogLevel.ERROR);
                return false;
            }
        }
        return true;
    }

    /**
     * A new walker for each call keeps transferSuccess from carrying over between uploads. The
     * upload lands relative to the current server working directory.
     */
    public boolean storeSource(File source) throws IOException {
        FTPUploader uploader = new FTPUploader();
        return uploader.uploadToServer(source);
    }

    public boolean retrieveSource(File source) throws IOException {
        throw new NotImplementedException("retrieveSource is has not yet been implemented");
    }

    @Override
    public boolean changeWorkingDirectory(String pathName) throws IOException {
        boolean result = super.changeWorkingDirectory(pathName);
        if (!result) {
            // the directory propably does not exist. Create it
            makeDirectory(pathName);
            result = super.changeWorkingDirectory(pathName);
        }

        return result;
    }

    /**
     * A raw DirectoryWalker with no filter and no depth limit, so walk visits every file and
     * subdirectory. The results collection is passed as null and never used.
     */
    private class FTPUploader extends DirectoryWalker
    {
        private boolean transferSuccess;

        public boolean uploadToServer(File source) throws IOException
        {
            // The walker treats every start as a directory, so a file is stored directly.
            if (source.isFile())
            {
                // Called with depth 0 and no results; a failed store throws instead of returning
                // false.
                handleFile(source, 0, null);
                return true;
            }
            // transferSuccess becomes true only in handleEnd, after the whole tree was visited. An
            // IOException from any handler aborts the walk and propagates from here rather than
            // producing a false return.
            walk(source, null);
            return transferSuccess;
        }

        @Override
        protected void handleDirectoryStart(File directory, int depth, Collection results) throws IOException
        {
            String directoryName;
            // The start directory is visited too, so uploading a local folder named data creates
            // data (or data-in) inside the current server directory, rather than copying only its
            // contents.
            if (useSafeMode)
                directoryName = directory.getName() + SAFE_MODE_SUFFIX;
            else
                directoryName = directory.getName();

            if (!changeWorkingDirectory(directoryName))
            {
                transferSuccess = false;
                throw new IOException("Cannot enter or create the directory" + directoryName +
                        "on the server");
            }
            super.handleDirectoryStart(directory, depth, results);
        }

        @Override
        protected void handleDirectoryEnd(File directory, int depth, Collection results) throws IOException
        {
            // Returning to the parent after each directory keeps the server's working directory in
            // step with the walker's depth.
            if (!changeToParentDirectory())
            {
                transferSuccess = false;
                throw new IOException("Cannot switch to parent directory");
            }
            // The rename runs from the parent, after every entry inside the directory has been
            // uploaded and renamed.
            if (useSafeMode && !rename(directory.getName() + SAFE_MODE_SUFFIX, directory.getName()))
            {
                transferSuccess = false;
                throw new IOException("Cannot rename directory");
            }
            super.handleDirectoryEnd(directory, depth, results);
        }

        @Override
        protected void handleFile(File file, int depth, Collection results) throws IOException
        {
            FileInputStream fin = null;
            OutputStream out = null;
            boolean copied = false;
            try {
                fin = new FileInputStream(file);
                if (useSafeMode)
                    out = storeFileStream(file.getName()+SAFE_MODE_SUFFIX);
                else
                    out = storeFileStream(file.getName());
                if (out == null)
                {
                    transferSuccess = false;
                    throw new IOException(getReplyString());
                }

                IOUtils.copy(fin, out);
                copied = true;
                logIt("File transfer successful: " + getReplyString(),LogLevel.DEBUG);
            } catch (IOException ex) {
                transferSuccess = false;
                throw ex;
            } finally {
                IOUtils.closeQuietly(fin);
                IOUtils.closeQuietly(out);
                // completePendingCommand must follow closing the data stream to read the
                // transfer's final reply; it is skipped when no stream was opened.
                boolean completed = out != null && completePendingCommand();
                // An exception thrown in this finally block replaces any exception already
                // propagating from the try.
                if (copied && !completed)
                {
                    transferSuccess = false;
                    throw new IOException(getReplyString());
                }
                // Only a fully completed file is renamed from its suffixed name; for example,
                // a.txt-in becomes a.txt.
                if (copied && useSafeMode && !rename(file.getName() + SAFE_MODE_SUFFIX, file.getName()))
                {
                    transferSuccess = false;
                    throw new IOException("Cannot rename directory");
                }
                super.handleFile(file, depth, results);
            }
        }

        @Override
        protected void handleStart(File startDirectory, Collection results) throws IOException
        {
            // handleStart and handleEnd bracket the walk, so transferSuccess stays false until the
            // walker finishes.
            transferSuccess = false;
            super.handleStart(startDirectory, results);
        }

        @Override
        protected void handleEnd(Collection results) throws IOException
        {
            transferSuccess = true;
            super.handleEnd(results);
        }
    }

    /**
     * Maps the helper's LogLevel onto the matching Logger method. With no Logger nothing is
     * logged, and an unmatched level falls back to info.
     */
    private void logIt(String message, LogLevel logLevel) {
        if (log != null) {
            switch (logLevel) {
                case TRACE:
                    log.trace(message);
                    break;
                case DEBUG:
                    log.debug(message);
                    break;
                case INFO:
                    log.info(message);
                    break;
                case WARN:
                    log.warn(message);
                    break;
                case ERROR:
                    log.error(message);
                    break;
                default:
                    log.info(message);
            }
        }
    }

}
