/*
 * Wraps an Apache Commons Net FTP connection to upload one or several local files, download one
 * file with resume, and delete one remote file, reporting each step to a listener passed in by the
 * caller. Each public transfer method opens its own connection through openConnect, works on the
 * single shared FTPClient, and closes it with closeConnect, so calls on one instance must not
 * overlap. Uploads report through the FtpUploadState enum and rethrow connection failures.
 * Downloads and deletes report the string constants below and return without throwing when the
 * connection fails. Upload bytes pass through a ProgressInputStream that is given the listener and
 * the file.
 */
package com.lannotix.cloudapps.uitl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpClient {

	/** 上传处理刷新界面的状态信息 */
	public static enum FtpUploadState {
		/**
		 * CONNECTED and DISCONNECT are sent with a null file and progress 0; SUCCESS and FAIL
		 * carry the file just handled.
		 */
		CONNECTED, DISCONNECT, SUCCESS, FAIL, PROGRESS;
	}

	/** 上传刷新界面的接口 */
	public interface UploadProgressListener {
		/**
		 * process is 0 for every state this class sends, except SUCCESS from uploadMultiFile,
		 * which passes the file length.
		 */
		public void onUploadProgress(FtpUploadState state, long process, File file);
	}

	/** FTP连接错误 */
	public static final String FTP_CONNECT_FAIL = "ftp连接失败";
	/** FTP连接成功 */
	public static final String FTP_CONNECT_SUCCESSS = "ftp连接成功";
	/** FTP断开连接 */
	public static final String FTP_DISCONNECT_SUCCESS = "ftp断开连接";

	/** FTP上没有要下载的文件 */
	public static final String FTP_FILE_NOTEXISTS = "ftp上文件不存在";
	/** ftp上文件下载失败 */
	public static final String FTP_DOWN_FAIL = "ftp文件下载失败";
	/** ftp文件正在下载 */
	public static final String FTP_DOWN_LOADING = "ftp文件正在下载";
	/** ftp文件下载成功 */
	public static final String FTP_DOWN_SUCCESS = "ftp文件下载成功";

	/** ftp文件删除失败 */
	public static final String FTP_DELETEFILE_FAIL = "ftp文件删除失败";
	/** ftp文件删除成功 */
	public static final String FTP_DELETEFILE_SUCCESS = "ftp文件删除成功";

	/** ftp文件上传失败 */
	public static final String FTP_UPLOAD_FAIL = "ftp文件上传失败";
	/** ftp文件正在上传 */
	public static final String FTP_UPLOAD_LOADING = "ftp文件正在上传";
	/** ftp文件上传成功 */
	public static final String FTP_UPLOAD_SUCCESS = "ftp文件上传成功";

	/** 服务器名 */
	private String hostName;
	/** 端口号 */
	private int serverPort;
	/** 用户名 */
	private String userName;
	/** 密码 */
	private String password;

	/**
	 * Created once in the constructor and reused for every connect and disconnect cycle; all
	 * methods share it, so one instance carries one session at a time.
	 */
	private FTPClient ftpClient;

	/**
	 * 初始化FtpClient对象
	 */
	public FtpClient(String server, Integer port, String userid, String password) {
		this.hostName = server;
		// The port is unboxed here, so a null Integer throws NullPointerException.
		this.serverPort = port;
		this.userName = userid;
		this.password = password;
		this.ftpClient = new FTPClient();
	}

	/**
	 * 上传单个文件
	 * 用于处理单个文件
	 * @param singleFile
	 *            需要上传的文件
	 * @param remotePath
	 *            文件上传到ftp的路径
	 * @param listener
	 *            上传进度更新条的events
	 * */
	public void uploadSingleFile(File singleFile, String remotePath, UploadProgressListener listener) throws IOException {
		// 上传之前的初始化操作
		this.uploadBeforeOperate(remotePath, listener);
		// uploadBeforeOperate sits outside the try, so a failed connection skips the finally and
		// DISCONNECT is not reported a second time.
		try {
			boolean flag = uploadingSingle(singleFile, listener);
			if (flag) {
				// A single upload reports progress 0 on success, while uploadMultiFile sends the
				// file length.
				listener.onUploadProgress(FtpUploadState.SUCCESS, 0, singleFile);
			} else {
				listener.onUploadProgress(FtpUploadState.FAIL, 0, singleFile);
			}
		} finally {
			// 上传完成（或出错）之后关闭连接
			this.uploadAfterOperate(listener);
		}
	}

	/**
	 * 上传多个文件到服务器，新建一个文件夹
	 * 
	 * @param fileList
	 *            文件列表
	 * @param remotePath
	 *            文件上传到ftp的路径
	 * @param listener
	 *            上传进度更新条的events
	 * @throws IOException
	 */
	public void uploadMultiFile(LinkedList<File> fileList, String remotePath, UploadProgressListener listener) throws IOException {
		// 上传之前的初始化操作
		this.uploadBeforeOperate(remotePath, listener);

		try {
			// Files go one after another into the same remote directory. A false result for one
			// file is reported as FAIL and the loop goes on, while an IOException stops the loop
			// and jumps to the finally.
			for (File singleFile : fileList) {
				boolean flag = uploadingSingle(singleFile, listener);
				if (flag) {
					listener.onUploadProgress(FtpUploadState.SUCCESS, singleFile.length(), singleFile);
				} else {
					listener.onUploadProgress(FtpUploadState.FAIL, 0, singleFile);
				}
			}
		} finally {
			// 上传完成（或出错）之后关闭连接
			this.uploadAfterOperate(listener);
		}
	}

	/**
	 * 上传单个文件.
	 * 
	 * @param localFile
	 *            本地文件
	 * @param listener
	 *            监听器
	 * @return true/false
	 * @throws IOException
	 */
	private boolean uploadingSingle(File localFile, UploadProgressListener listener) throws IOException {
		BufferedInputStream buffIn = new BufferedInputStream(new FileInputStream(localFile));
		try {
			ProgressInputStream progressInput = new ProgressInputStream(buffIn, listener, localFile);
			// storeFile writes under the bare local name, relative to the working directory chosen
			// in uploadBeforeOperate, and returns false when the server rejects the transfer.
			return ftpClient.storeFile(localFile.getName(), progressInput);
		} finally {
			// Closing the buffered stream also closes the FileInputStream beneath it, whether or
			// not storeFile threw.
			buffIn.close();
		}
	}

	/**
	 * 上传文件之前的初始化操作
	 * 
	 * @param remotePath
	 *            上传到ftp服务器哪个路径下
	 * @param listener
	 *            监听器
	 * @throws IOException
	 */
	private void uploadBeforeOperate(String remotePath, UploadProgressListener listener) throws IOException {
		// 打开FTP服务
		try {
			this.openConnect();
			listener.onUploadProgress(FtpUploadState.CONNECTED, 0, null);
		} catch (IOException e1) {
			e1.printStackTrace();
			// DISCONNECT here signals the failed connect, and rethrowing keeps the caller from
			// reaching its upload loop.
			listener.onUploadProgress(FtpUploadState.DISCONNECT, 0, null);
			throw e1; // 没连上就不再上传
		}

		ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);

		// 设置上传目录
		ftpClient.makeDirectory(remotePath);
		// The result of makeDirectory is ignored, so a directory that already exists is no
		// obstacle. changeWorkingDirectory must come after it because storeFile uses names
		// relative to the working directory.
		ftpClient.changeWorkingDirectory(remotePath);
	}

	/**
	 * 上传完成之后关闭连接
	 * 
	 * @param listener
	 * @throws IOException
	 */
	private void uploadAfterOperate(UploadProgressListener listener) throws IOException {
		// If closeConnect throws, the DISCONNECT callback below is skipped and the exception
		// reaches the caller.
		this.closeConnect();
		listener.onUploadProgress(FtpUploadState.DISCONNECT, 0, null);
	}

	/**
	 * 下载单个文件
	 * 
	 * @param serverPath
	 *            ftp文件路径
	 * @param localPath
	 *            本地路径文件夹
	 * @param fileName
	 *            下载之后的文件名称
	 * @param listener
	 *            监听器
	 * @throws Exception
	 */
	public void downloadSingleFile(String serverPath, String localPath, String fileName, DownLoadProgressListener listener) throws Exception {
		// 打开FTP服务
		try {
			this.openConnect();
			listener.onDownLoadProgress(FTP_CONNECT_SUCCESSS, 0, null);
		} catch (IOException e1) {
			e1.printStackTrace();
			listener.onDownLoadProgress(FTP_CONNECT_FAIL, 0, null);
			// Unlike the upload methods, a connection failure here is only reported to the
			// listener, and the method returns without throwing.
			return;
		}

		// An empty listing is treated as a missing path; the size is read from the first entry of
		// the listing.
		FTPFile[] files = ftpClient.listFiles(serverPath);
		if (files.length != 0) {
			File mkFile = new File(localPath);
			if (!mkFile.exists()) {
				mkFile.mkdirs();
			}
			// fileName is appended to localPath directly, so localPath needs its own trailing
			// separator.
			String localFullPath = localPath + fileName;
			long serverSize = files[0].getSize(); // 获取文件大小
			File localFile = new File(localFullPath);
			long localSize = 0;
			if (localFile.exists()) {
				localSize = localFile.length();
				// A local copy at least as large as the remote file is deleted and downloaded
				// again from the start. A smaller one is resumed: for example, 400 local bytes of
				// a 1000-byte file resume at offset 400.
				if (localSize >= serverSize) {
					File file = new File(localFullPath);
					file.delete();
					// 本地文件已删除，从头重新下载
					localSize = 0;
				}
			}

			// 每1%进度对应的字节数，至少为1
			long steep = Math.max(serverSize / 100, 1);
			// process holds the percentage last computed. For example, a serverSize of 250000
			// gives a steep of 2500, so a currentSize of 12500 yields process 5 and a callback.
			long process = 0;
			long currentSize = localSize; // 续传时算上本地已有的字节
			// The file is opened in append mode so resumed bytes land after the existing local
			// part. setRestartOffset must come before retrieveFileStream for the server to start
			// sending at that offset.
			OutputStream output = new FileOutputStream(localFile, true);
			ftpClient.setRestartOffset(localSize);
			InputStream input = ftpClient.retrieveFileStream(serverPath);
			if (input == null) { // 服务器没有打开数据传输
				output.close();
				this.closeConnect();
				listener.onDownLoadProgress(FTP_DOWN_FAIL, 0, null);
				return;
			}
			byte[] b = new byte[1024];
			int length = 0;
			while ((length = input.read(b)) != -1) {
				output.write(b, 0, length);
				currentSize = currentSize + length;
				// The listener is called only when the computed percentage changes to a multiple
				// of 5. A single read that jumps past such a value produces no callback for it.
				if (currentSize / steep != process) {
					process = currentSize / steep;
					if (process % 5 == 0) // 每隔%5的进度返回一次
					{
						// 更新进度条数
						listener.onDownLoadProgress(FTP_DOWN_LOADING, process, null);
					}
				}
			}
			output.flush();
			output.close();
			// The data stream is closed before completePendingCommand, which reads the server's
			// final reply and tells whether the transfer finished.
			input.close();
			if (ftpClient.completePendingCommand()) {
				listener.onDownLoadProgress(FTP_DOWN_SUCCESS, 0, new File(localFullPath));
			} else {
				listener.onDownLoadProgress(FTP_DOWN_FAIL, 0, null);
			}
			// 下载完成之后关闭连接
			this.closeConnect();
			listener.onDownLoadProgress(FTP_DISCONNECT_SUCCESS, 0, null);
			return;
		}
		// Reached only when the listing was empty.
		this.closeConnect();
		listener.onDownLoadProgress(FTP_FILE_NOTEXISTS, 0, null);
	}

	/**
	 * 删除ftp上的单个文件
	 * 
	 * @param serverPath
	 *            ftp文件路径
	 * @param listener
	 *            监听器
	 * @throws Exception
	 */
	public void deleteSingleFile(String serverPath, DeleteFileProgressListener listener) throws Exception {

		// 打开FTP服务
		try {
			this.openConnect();
			listener.onDeleteProgress(FTP_CONNECT_SUCCESSS);
		} catch (IOException e1) {
			e1.printStackTrace();
			listener.onDeleteProgress(FTP_CONNECT_FAIL);
			return;
		}

		// 先判断服务器文件是否存在
		FTPFile[] files = ftpClient.listFiles(serverPath);
		// An empty listing is taken as a missing file, reported after the connection is closed.
		if (files.length == 0) {
			this.closeConnect();
			listener.onDeleteProgress(FTP_FILE_NOTEXISTS);
			return;
		}
		// 进行删除操作
		boolean flag = ftpClient.deleteFile(serverPath);
		if (flag) {// 删除成功
			listener.onDeleteProgress(FTP_DELETEFILE_SUCCESS);
		} else {
			listener.onDeleteProgress(FTP_DELETEFILE_FAIL);
		}
		// 删除完成之后关闭连接
		this.closeConnect();
		listener.onDeleteProgress(FTP_DISCONNECT_SUCCESS);
	}

	/** * 打开FTP服务 */
	public void openConnect() throws IOException {
		// 中文转码
		ftpClient.setControlEncoding("UTF-8");
		// 连接FTP服务器
		ftpClient.connect(hostName, serverPort);
		// 检查连接是否成功
		int reply = ftpClient.getReplyCode();
		// setControlEncoding above precedes connect because the encoding applies to the control
		// connection it opens. connect does not fail on a negative greeting, so the reply code is
		// checked and the socket closed before throwing.
		if (!FTPReply.isPositiveCompletion(reply)) {
			ftpClient.disconnect();
			throw new IOException("connect fail: " + reply);
		} else {
			// 登录ftp服务器
			ftpClient.login(userName, password);
			// 是否成功登录服务器
			reply = ftpClient.getReplyCode();
			// The login reply is checked the same way; a rejected login disconnects and throws,
			// leaving no session.
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftpClient.disconnect();
				throw new IOException("connect fail: " + reply);
			}
		}
		// The parser config uses the first word of the SYST reply, so for example "UNIX Type: L8"
		// gives "UNIX" and later listFiles calls parse listings in that format.
		FTPClientConfig conf = new FTPClientConfig(ftpClient.getSystemType().split(" ")[0]);
		conf.setServerLanguageCode("zh");
		ftpClient.configure(conf);
		// 设置被动模式
		ftpClient.enterLocalPassiveMode();
		// 设置以二进制方式传输
		ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
	}

	/** * 关闭FTP服务 */
	public void closeConnect() throws IOException {
		// logout comes before disconnect, and if logout throws, disconnect is not reached.
		if (ftpClient != null) {
			// 登出ftp
			ftpClient.logout();
			// 注销连接
			ftpClient.disconnect();
		}
	}

	/** 下载进度的更新条接口 */
	public interface DownLoadProgressListener {
		/**
		 * state is one of the FTP_ string constants; process is nonzero only with
		 * FTP_DOWN_LOADING, and file is set only with FTP_DOWN_SUCCESS.
		 */
		public void onDownLoadProgress(String state, long process, File file);
	}

	/** 删除单个文件更新条接口 */
	public interface DeleteFileProgressListener {
		/**
		 * currentStep is one of the FTP_ string constants, sent in the order connect, result,
		 * disconnect.
		 */
		public void onDeleteProgress(String currentStep);
	}

}
