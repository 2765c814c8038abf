/*
 * Downloads a lyric file with a GET request to the given URL and saves the bytes under saveDir,
 * choosing the extension from the content. download runs the request through NetworkManager, reads
 * the bytes the response object collected, and returns the saved path. The nested request and
 * response classes are inner classes, so the request reads the outer instance's url and the
 * response holds the body for download to pick up.
 */
package com.zaltatro.fm.play.playback;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.network.NetworkManager;
import com.zaltatro.common.network.NetworkTypes;
import com.zaltatro.common.network.protocol.RequestPackage;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.fm.common.FmBaseRequest;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * 歌词下载接口
 */
public class LyricDownloader {
	
	private String url;
	private String fileName;
	private String saveDir;
	
	private String filePath;

	public LyricDownloader(String url, String fileName, String saveDir){
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
		this.fileName = fileName;
		this.url = url;
		this.saveDir = saveDir;
	}
	
	/**
	 * Returns filePath, which is set only when more than three bytes arrived; otherwise nothing is
	 * written and the path from an earlier call on this object, or null, comes back.
	 */
	public String download() throws Exception {

        LyricRequest request = new LyricRequest();
        LyricResponse response = new LyricResponse();
        NetworkManager.getInstance().request(request, response);
        byte[] data = response.getData();

        saveLyric(data);

        return filePath;
	}
	
	private void saveLyric(byte[] data) {

		if(resolvePath(data)) {
			FileUtil.createFile(filePath, 1);
			FileUtil.writeBytes(filePath, data);
		}
		
	}
	
	private boolean resolvePath(byte[] data) {
		boolean ret = false;
		
		// Needs more than three bytes so the three-byte marker can be read; data starting with krc
		// is saved as .krc, anything else as .lrc. With saveDir "/lyrics/" and fileName "a", a
		// body beginning with krc gives "/lyrics/a.krc", because saveDir is joined with no
		// separator added.
		if(data != null && data.length > "krc".getBytes().length) {
			byte[] flag = new byte[3];
			System.arraycopy(data, 0, flag, 0, flag.length);
			
			if("krc".equals(new String(flag))) {
				filePath = saveDir + this.fileName + ".krc";
			} else {
				filePath = saveDir + this.fileName + ".lrc";
			}
			ret = true;
		}
		
		return ret;
	}
	
	class LyricRequest extends RequestPackage{

        LyricRequest(){
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
        }

		@Override
		public HttpEntity getPostRequestEntity() {
			return null;
		}

		@Override
		public String getRequestType() {
			return "GET";
		}

		@Override
		public String getUrl() {
			return url;
		}

		@Override
		public String getRequestModuleName() {
			return null;
		}
		
	}
	
	class LyricResponse extends FmBaseRequest<Object>{
		
		private byte[] data;
		
		LyricResponse(){
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
		}

		@Override
		public NetworkTypes.ResponseType getResponseType() {
			return NetworkTypes.ResponseType.BYTES;
		}

		/**
		 * The only place data is filled; the exception hooks below leave it untouched.
		 */
		@Override
		public void setContext(byte[] data) {
			this.data = data;
		}

		public void onContentException(int statusCode, String statusLine, int contentLength, byte[] content) {

        }

		public void onHeaderException(int statusCode, String statusLine, int contentLength, Header[] headers) {

        }

		@Override
		public void getResponseData(Object d) {

        }
		
		public byte[] getData(){
			return data;
		}
		
	}
}
