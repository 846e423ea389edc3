/*
 * Shows a local top-five score table kept in the "score" record store, lets the player enter a
 * name for a new high score, and uploads scores or queries online rankings by sending an SMS and
 * then posting to an HTTP server. startSubmit and startView reset the view and start a worker
 * thread. Every 100 ms its run loop reads the key that keyPressed stored, advances screenState and
 * repaints, and paint draws whichever screen screenState selects. The name form passes through
 * showNameInput, commandAction and validateName into playerName, which run then saves. The online
 * path uses httpGet and parseSmsInfo to learn the SMS service code and number, sendSms to send the
 * payload, and postRequest with sendPost to fetch the table that parseOnlineScores splits into
 * displayRows.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ScoreBoardCanvas extends FullCanvas implements Runnable,CommandListener
{	
	/**
	 * Sent as a fixed field of every SMS payload.
	 */
	private String gameCode = "N7370";
	private static Font font	= Font.getDefaultFont();
	/**
	 * Each table row holds a name line and a score line, so it is two font heights plus padding;
	 * with a 16-pixel font this is 38.
	 */
	private int rowHeight		= 2*font.getHeight()+6;
	/**
	 * True only after parseOnlineScores has filled displayRows with a table; paint state 4 then
	 * draws the table instead of plain message lines.
	 */
	private boolean onlineLoaded = false;
	private Display display;
	private Displayable returnScreen;
	private TextField nameField;
	private TextField scoreField;
	/**
	 * Tells commandAction which form sent a command; showNameInput sets 1 for the name form.
	 */
	private int commandState;
	private String downloadPath = "/scorewithprize/download.aspx";
	/**
	 * Set once from the clock on first run and kept in record 4; it is sent as the mc value of the
	 * POST body and as a field of the SMS payload.
	 */
	private long timestamp;
	private int gameId;
	private int score;
	private String playerName;
	/**
	 * Written to record 2 and appended as the last SMS payload field.
	 */
	private String authCode = "123456";
	private String messagePayload = "";
	private String requestBody;
	private String smsNumber;
	private boolean running = true;
	private int canvasWidth;
	private int canvasHeight;
	/**
	 * 1-based table position the submitted score takes; localScores.length+1 means it beat none of
	 * the five.
	 */
	private int insertIndex;
	private int xOffset = 0;
	/**
	 * Rows in the local table: five, or six while the extra "this score" row from state 1 is
	 * shown, until dropLastEntry removes it.
	 */
	private int localCount = 5;
	private int maxOnlineEntries = 5;
	/**
	 * Online rows before the summary row; paint draws onlineCount+1 rows.
	 */
	private int onlineCount = maxOnlineEntries;
	private String[] localNames = new String[localCount];
	private String[] localScores = new String[localCount];
	private Command okCommand = new Command("确定",Command.BACK,1);
	private Command cancelCommand = new Command("取消", Command.BACK, 1);
	private Form inputForm;
	/**
	 * Online results as triples of rank, name and score text per row, or three message lines after
	 * a failure.
	 */
	private String[] displayRows;
	/**
	 * True from startSubmit until an upload finishes; in state 0 it makes the left soft key upload
	 * (state 2) instead of query.
	 */
	private boolean uploadMode = false;
	/**
	 * Shared by sendPost, postRequest and closeConnection so a redirect or a later request can
	 * close the previous connection first.
	 */
	private HttpConnection httpConnection = null;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	/**
	 * Host sent in X-Online-Host or connected to directly; sendPost replaces it with the host of a
	 * 302 Location, and the new value stays for later posts.
	 */
	private String host = "www.scoreserver.example:80";
	/**
	 * Proxy address used while useGateway is set; the constructor replaces it with the
	 * Score-Gateway application property when that is present.
	 */
	private String gateway = "10.0.0.172:80";
	private String redirectUrl = null;
	private int buttonHeight = font.getHeight()+4;
	/**
	 * Every button is drawn this wide, whatever its label.
	 */
	private int buttonWidth = font.stringWidth("返回")+2;
	/**
	 * Last key press, stored by keyPressed and cleared by run after each tick, so each press is
	 * acted on at most once.
	 */
	private int gameAction;
	private int keyCode;
	/**
	 * Rows that fit between the title and the buttons, computed in the constructor.
	 */
	private int rowsPerPage = 0;
	/**
	 * Left true when the POST after a sent SMS fails, so the next pass through state 2 builds the
	 * query payload instead of a second upload.
	 */
	private boolean submitting = false;
	/**
	 * True when no upload is recorded; state 0 then shows the state 8 notice instead of starting a
	 * query.
	 */
	private boolean hasNoUploads = false;
	private int pageIndex = 0;
	/**
	 * Frame counter from run; paint uses animTick%3 to bob the page arrows.
	 */
	private int animTick = 0;
	/**
	 * 0 local table, 1 name entry, 2 uploading, 3 querying, 4 online results or error, 8 no-upload
	 * notice.
	 */
	public int screenState = 0;
	private boolean	useGateway = true;
	/**
	 * True when the submitted score enters the top five and must be inserted and saved, false when
	 * it is only shown as a sixth row.
	 */
	private boolean isNewEntry = false;
	private String freeSmsInfoPath = "/scorewithprize/FreeSMSInfo.txt";
	private String paySmsInfoPath = "/scorewithprize/PaySMSInfo.txt";
	private String serviceCode;
	/**
	 * Starts true, so httpGet fetches freeSmsInfoPath.
	 */
	private boolean useFreeInfo = true;
	/**
	 * Static and so shared by every instance; loadFlag reads it, and paint sets and saves it once
	 * an online table is shown.
	 */
	public static boolean hasUploaded = false;
	
	ScoreBoardCanvas(Display display,Displayable formerScreen) {
		this.display = display;
		returnScreen = formerScreen;
		
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		// Leaves 40 pixels for the title area and 20 for the buttons; a 208-pixel screen with
		// 38-pixel rows gives (208-60)/38 = 3 rows per page.
		rowsPerPage = (canvasHeight-40-20)/rowHeight;
		String gatewayProperty = GTSMIDlet.instance.getAppProperty("Score-Gateway");
		if (gatewayProperty!=null)
			gateway = gatewayProperty;
		// Loads hasUploaded before the branch below uses it to set hasNoUploads.
		loadFlag();
		try {
			// Records are addressed by ID: 1 name, 2 auth code, 3 names and scores, 4 timestamp, 5
			// lengths; on first run the five addRecord calls below create them in that order.
			RecordStore recordStore = RecordStore.openRecordStore("score",true);
			if (recordStore.getNumRecords()<=0){	//第一次运行时
				hasNoUploads = true;
				playerName = "";
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                try {
                		dataOutputStream.writeUTF(playerName);
                		dataOutputStream.close();
                		byteArrayOutputStream.close();
                		byte[] playerNameBytes = byteArrayOutputStream.toByteArray();
                		recordStore.addRecord(playerNameBytes, 0, playerNameBytes.length);
                } catch (IOException ioe) {
                }
                byte[] authCodeBytes = authCode.getBytes();
                recordStore.addRecord(authCodeBytes, 0, authCodeBytes.length);
				for (int i=0; i<localNames.length; i++) {
					localNames[i] = "无数据";
				}
				for (int i=0; i<localScores.length; i++) {
					localScores[i] = "0";
				}
				// Writes all five names, then all five scores, as UTF strings; this is the layout
				// the reading branch and run expect in record 3.
				ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream2 = new DataOutputStream(byteArrayOutputStream2);
                try {
                	for (int i=0; i<localNames.length; i++) {
                		dataOutputStream2.writeUTF(localNames[i]);
                	}
                	for (int i=0; i<localNames.length; i++) {
                		dataOutputStream2.writeUTF(localScores[i]);
                	}
                	dataOutputStream2.close();
                	byteArrayOutputStream2.close();
                	byte[] localRecordsBytes = byteArrayOutputStream2.toByteArray();
                	try {
                		recordStore.addRecord(localRecordsBytes, 0, localRecordsBytes.length);
                	}
                	catch (RecordStoreNotOpenException rsnoe){
                	}
            		catch (RecordStoreException rse) {
            		}
			    } catch (IOException ioe) {
                }
                timestamp = System.currentTimeMillis();
                String timeString = String.valueOf(timestamp);
                byte[] timeStampBytes = timeString.getBytes();
                recordStore.addRecord(timeStampBytes, 0, timeStampBytes.length);
                // One length byte each for the name and the auth code, a name and a score length
                // per row, and the timestamp length last: 1+1+5*2+1 = 13 bytes.
                byte[] infoBytes = new byte[1+1+localNames.length*2+1];
                infoBytes[0] = (byte) playerName.length();
                infoBytes[1] = (byte) authCode.length();
                infoBytes[infoBytes.length-1] = (byte) timeString.length();
                for (int i=0; i<localNames.length; i++) {
                 	infoBytes[2+i*2] = (byte) localNames[i].length();
                 	infoBytes[2+i*2+1] = (byte) localScores[i].length();
                }
                recordStore.addRecord(infoBytes,0,infoBytes.length);    
			}
			else {
				// On later runs the stored flag decides whether a query is offered or the
				// no-upload notice is shown.
				if(hasUploaded){
					hasNoUploads = false;
				}
				else{
					hasNoUploads = true;
				}
				byte[] infoBytes = recordStore.getRecord(5);
				int byteCount = 0;
				int nameCount = 0;
				// Only the last byte of record 5 is used, as the length of the timestamp text in
				// record 4.
				byte timeStampLength = infoBytes[infoBytes.length-1];
				System.out.println(timeStampLength);

				try {
					byte[] playerNameBytes = recordStore.getRecord(1);
					ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(playerNameBytes);
					DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
					playerName = dataInputStream.readUTF();
					byteArrayInputStream.close();
					dataInputStream.close();
					}
				catch (InvalidRecordIDException irie) {
				}
				catch (RecordStoreNotOpenException rsnoe) {
				}
				catch (RecordStoreException rse) {
				}
				// Record 2 is read but not kept, so authCode keeps its initial value.
				recordStore.getRecord(2);
				byte[] timeStampBytes = recordStore.getRecord(4);
				String timeString = new String(timeStampBytes);
				timestamp = Long.parseLong(timeString.substring(0,timeStampLength));

				try {
					byte[] localRecordsBytes = recordStore.getRecord(3);
					ByteArrayInputStream byteArrayInputStream2 = new ByteArrayInputStream(localRecordsBytes);
					DataInputStream dataInputStream2 = new DataInputStream(byteArrayInputStream2);
					for (int i=0; i<localNames.length; i++) {
					 	localNames[i] = "";
					 	localNames[i] = dataInputStream2.readUTF();
					}
					for (int i=0; i<localScores.length; i++) {
						localScores[i] = "";
						localScores[i] = dataInputStream2.readUTF();
						// Scores are trimmed because startSubmit parses them with
						// Integer.parseInt.
						localScores[i] = localScores[i].trim();
					}
					byteArrayInputStream2.close();
					dataInputStream2.close();
				}
				catch (InvalidRecordIDException irie) {
				}
				catch (RecordStoreNotOpenException rsnoe) {
				}
				catch (RecordStoreException rse) {
				}
			}
			// Any exception above is swallowed, so a failed read leaves the fields at their
			// defaults or partly filled.
			recordStore.closeRecordStore();
		}
		catch (Exception e) {
		}
	}

	public final void startSubmit(int gameId,int score) {
		pageIndex = 0;
		animTick = 0;
		screenState = 0;
		// Removes a sixth row left from an earlier pass so the search below sees only the five
		// stored scores.
		dropLastEntry();
		this.gameId = gameId;
		this.score = score;
		running = true;
		new Thread(this).start();
		// Scans from the last row up and keeps the smallest j whose score is beaten: with scores
		// 100,80,60,40,20 and a score of 70, j takes 5, 4 and 3, and insertIndex ends at 3.
		insertIndex = localScores.length+1;
		int j = localScores.length;
		while (j>0) {
			if (score>Integer.parseInt(localScores[j-1].trim())) {
				insertIndex = j;
			}
			j--;
		}
		
		screenState = 1;	//显示名字输入表单
		pageIndex = 0;
		uploadMode = true;
		// A score that beats none leaves insertIndex at 6 and is shown later as an extra row.
		isNewEntry = (insertIndex!=localScores.length+1);
		display.setCurrent(this);
	}

	/**
	 * Opens the local table for browsing only; with uploadMode false the left soft key leads to a
	 * query (state 3) or the no-upload notice.
	 */
	public final void startView(int gameId) {
		this.gameId = gameId;
		score = 0;
		
		pageIndex = 0;
		animTick = 0;
		screenState = 0;
		uploadMode = false;
		dropLastEntry();
		running = true;
		new Thread(this).start();
		display.setCurrent(this);
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		// One tick every 100 ms: paint first, then act on the key stored since the last tick.
		int formerState = 0;
		while (running) {
			animTick++;
			// A state change resets paging so each new screen starts on its first page.
			if (formerState!=screenState) {
				pageIndex = 0;
			}
			repaint();
			// serviceRepaints waits for paint to finish before this tick changes any state.
			serviceRepaints();
			formerState = screenState;
			switch (screenState) {
			case 0:
				if (gameAction == UP&&pageIndex>0) {
					pageIndex--;
				}
				// The last page index is (localCount-1)/rowsPerPage; 5 rows at 3 per page give
				// pages 0 and 1.
				if (gameAction == DOWN&&pageIndex<(localCount-1)/rowsPerPage) {
					pageIndex++;
				}
				if(keyCode == -7){//右选择键
					dropLastEntry();
					returnToMenu();
				}
				// -6 is the left soft key; game action 20 is also accepted.
				if (gameAction == FIRE||gameAction == 20||keyCode == -6) { //-6: left soft key
					if (uploadMode) {
						screenState = 2;
					}
					else
						if (hasNoUploads == false)
							screenState = 3;	//查询
						else
							screenState = 8;	//没有上传过纪录
						
				}
				break;

			case 1:
				if(keyCode == -7){//右选择键
					dropLastEntry();
					returnToMenu();
				}
				if(keyCode == -6){//left soft key
					// With no name yet, the left soft key opens the name form instead of saving.
					if (playerName!=" "&&playerName.length()!=0) {
						if (isNewEntry) {
							// Shifts rows from insertIndex-1 down by one, dropping the fifth, then
							// writes the new entry at insertIndex-1; with insertIndex 3, rows 2
							// and 3 move to 3 and 4 and the score lands at index 2.
							for (int k=localNames.length-1; k>=insertIndex; k--) {
								localNames[k] = localNames[k-1];
								localScores[k] = localScores[k-1];
							}
							localNames[insertIndex-1] = playerName;
							localScores[insertIndex-1] = score+"";
							RecordStore recordStore = null;
							try {
								recordStore = RecordStore.openRecordStore("score",true);
			        				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
				                try {
				                		dataOutputStream.writeUTF(playerName);
				                		dataOutputStream.close();
				                		byteArrayOutputStream.close();
				                		byte[] playerNameBytes = byteArrayOutputStream.toByteArray();
				                		// Records are overwritten in place by ID, so they must
				                		// already exist; the constructor creates them on first
				                		// run.
				                		recordStore.setRecord(1, playerNameBytes, 0, playerNameBytes.length);
				                } catch (IOException ioe) {
				                }
				                byte[] authCodeBytes = authCode.getBytes();
				                recordStore.setRecord(2, authCodeBytes, 0, authCodeBytes.length);
								ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
				                DataOutputStream dataOutputStream2 = new DataOutputStream(byteArrayOutputStream2);
				                try {
				                	for (int i=0; i<localNames.length; i++) {
				                		dataOutputStream2.writeUTF(localNames[i]);
				                	}
				                	for (int i=0; i<localNames.length; i++) {
				                		dataOutputStream2.writeUTF(localScores[i]);
				                	}
				                	dataOutputStream2.close();
				                	byteArrayOutputStream2.close();
				                	byte[] localRecordsBytes = byteArrayOutputStream2.toByteArray();
				                	try {
				               			recordStore.setRecord(3, localRecordsBytes, 0, localRecordsBytes.length);
				               		}
				               		catch (RecordStoreNotOpenException rsnoe){
				               		}
				               		catch (RecordStoreException rse) {
				               		}
						        } catch (IOException ioe) {
				                }
				                // Record 5 is rebuilt with the new lengths; the timestamp length
				                // comes from the unchanged timestamp, so record 4 is not
				                // rewritten.
				                byte[] infoBytes = new byte[1+1+localNames.length*2+1];
				                infoBytes[0] = (byte) playerName.length();
				                infoBytes[1] = (byte) authCode.length();
				                String timeString2 = String.valueOf(timestamp);
				                infoBytes[infoBytes.length-1] = (byte) timeString2.length();
				                for (int k=0; k<localNames.length; k++) {
				                 	infoBytes[2+k*2] = (byte) localNames[k].length();
				                 	infoBytes[2+k*2+1] = (byte) localScores[k].length();
				                }
				                recordStore.setRecord(5, infoBytes,0,infoBytes.length); 
							}
							catch (Exception e) {
							}
							try {
								recordStore.closeRecordStore();
							}
							catch (Exception e) {
							}
						}
						else {
							// A score outside the top five is appended as a sixth, unsaved row
							// that dropLastEntry removes on leaving or at the next start.
							localCount++;
							addName("你本次积分");
							addScore(String.valueOf(score));
						}
						screenState = 0;
					}
					else {
						showNameInput();
					}
				}
				// Fire opens the name form so the name can be edited.
				if (gameAction == FIRE||gameAction == 20) {
					showNameInput();
				}
				break;
			
			case 2: //uploading
			case 3: //online query
				
				// States 2 and 3 share one pass: fetch the SMS info, send the SMS, then post and
				// parse the online table, ending in state 4 or back in state 0.
				String getInfoResponse = "";
				int requestState = 0;
				try {
					if(useFreeInfo){
						getInfoResponse = httpGet(freeSmsInfoPath);
					}
					else{
						getInfoResponse = httpGet(paySmsInfoPath);
					}	
					if (getInfoResponse.indexOf('|')<0)	//a reply without "code|number" fails like the connection
						throw new IOException("no sms info");
				} catch (Exception e) {
					requestState = 1;
				}
				// An info failure shows three error lines in state 4, and sendSms is skipped
				// because requestState is 1.
				if (requestState==1) {
					displayRows = new String[3];
					displayRows[0] = "网络连接失败";
					displayRows[1] = "请检查手机设";
					displayRows[2] = "置，然后再试！";
					onlineLoaded = false;
					screenState = 4;
				}	
				else
					parseSmsInfo(getInfoResponse);
				
				// The upload payload carries the score and the encoded name; a query sends 0 and a
				// fixed name. Fields are joined with '_', which is why urlEncode escapes '_'.
				if (screenState==2&&!submitting) {
					messagePayload = serviceCode+" 0*SCO"+"_"+timestamp+"_"+gameId+"_"+gameCode+"_"+score+"_"+urlEncode(playerName)+"_"+authCode;
				}
				else {
					messagePayload = serviceCode+" 0*SCO"+"_"+timestamp+"_"+gameId+"_"+gameCode+"_"+0+"_"+"gts"+"_"+authCode;
				}
				// The POST below runs only once the SMS has been sent.
				submitting = requestState==0&&sendSms();
				if (submitting) {
					if (screenState==2) {
						// A sent upload SMS is enough to allow later queries.
						hasNoUploads = false;
					}
					int requestState2 = 0;
					String getScoresResponse = "";
					try {
						requestBody = "mc="+timestamp+"&score="+score+"&gameid="+gameId;
						getScoresResponse = postRequest(downloadPath, requestBody);
					} catch (Exception e) {
						requestState2 = 1;
					}
					if (requestState2==1) {
						displayRows = new String[3];
						displayRows[0] = "网络连接失败";
						displayRows[1] = "请检查手机设";
						displayRows[2] = "置，然后再试！";
						onlineLoaded = false;
						screenState = 4;
					}	
					else {
						// parseOnlineScores still sees screenState 2 or 3 here and adds the
						// matching summary row.
						parseOnlineScores(getScoresResponse);
						uploadMode = false;
						onlineLoaded = true;
						submitting = false;
						screenState = 4;
					}
				}
				else {
					// If the SMS fails after valid info, the local table returns with no message.
					if (requestState==0)
						screenState = 0;
				}
				break;
				
			case 4: //Display Online Scores


				// Right soft key goes back to the local table and removes any extra row.
				if(keyCode == -7){//右选择键
					screenState = 0;
					dropLastEntry();
				}
				if (gameAction == UP&&pageIndex>0) {
					pageIndex--;
				}
				// Paging allows pages up to onlineCount/rowsPerPage because paint draws
				// onlineCount+1 rows.
				if (gameAction == DOWN&&pageIndex<(onlineCount)/rowsPerPage) {
					pageIndex++;
				}
				break;
				
			case 8:	//没有上传记录

				if (gameAction == FIRE||keyCode == -6||gameAction == 20)
					screenState = 0;
				break;
			}
			// Clearing both keys keeps a press from being handled on more than one tick.
			gameAction = 0;
			keyCode = 0;
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		running = false;
	}

	/**
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	public final void paint(Graphics g) {
		g.setColor(0x008396C3);
		g.fillRect(0, 0, canvasWidth, canvasHeight+20);
		g.setColor(0x00000000);
		switch (screenState) {
		case 0:
			g.setColor(0x00CBD8F2);	//本地积分表
			g.drawString("本地积分榜", canvasWidth/2, 4, Graphics.TOP|Graphics.HCENTER);
			// Draws only the rows of the current page; row i sits at y = 32 + (i -
			// pageIndex*rowsPerPage)*rowHeight, with the name on its first line and the score on
			// its second.
			for (int i=pageIndex*rowsPerPage; i<localCount&&i<pageIndex*rowsPerPage+rowsPerPage; i++) {
				g.setColor(0x00CBD8F2);
				g.fillRect(5, 4+28+(i-pageIndex*rowsPerPage)*rowHeight, canvasWidth-10,rowHeight-4);
				g.setColor(0x00122C71);
				g.drawRect(5, 4+28+(i-pageIndex*rowsPerPage)*rowHeight, canvasWidth-10,rowHeight-4);
				g.setColor(0x00000000);
				// Index 5 is the unsaved sixth row, which gets no rank number.
				if (i!=5) {
					g.drawString(""+(i+1), 8, 4+28+7+(i-pageIndex*rowsPerPage)*rowHeight, Graphics.TOP|Graphics.LEFT);
				}
				g.setColor(0x00000000);
				g.drawString(localNames[i], canvasWidth/2+2, 4+28+2+(i-pageIndex*rowsPerPage)*rowHeight, Graphics.TOP|Graphics.HCENTER);
				g.drawString(localScores[i], canvasWidth/2+2, 4+28+2+font.getHeight()+(i-pageIndex*rowsPerPage)*rowHeight, Graphics.TOP|Graphics.HCENTER);
			}
			// Arrows show when earlier or later pages exist; animTick%3 moves them by up to 2
			// pixels.
			if (pageIndex>0)
				drawArrow(canvasWidth/2, 23+animTick%3, g, true);
			if (pageIndex<(localCount-1)/rowsPerPage)
				drawArrow(canvasWidth/2, 4+28+4+rowsPerPage*rowHeight-animTick%3, g, false);
			if (uploadMode) {
				drawLabelButton(buttonWidth/2+3, canvasHeight-buttonHeight-2, "上传", g);
			}
			else {
				drawLabelButton(buttonWidth/2+3, canvasHeight-buttonHeight-2, "查看", g);
			}
			drawLabelButton(canvasWidth-buttonWidth/2-3, canvasHeight-buttonHeight-2, "返回", g);
			break;
			
		case 1:
			g.drawString("高分！", 20, 10, Graphics.TOP|Graphics.LEFT);
			g.drawString("请输入姓名:", 20, 30, Graphics.TOP|Graphics.LEFT);
			drawLabelButton(buttonWidth/2+3, canvasHeight-buttonHeight-2, "确定", g);
			drawLabelButton(canvasWidth-buttonWidth/2-3, canvasHeight-buttonHeight-2, "取消", g);
			g.setColor(0xF8F8F8);
			g.fillRect(5, 20+2*(font.getHeight()+2), canvasWidth-10, font.getHeight()+2);
			g.setColor(0x00000000);
			g.drawString(playerName, canvasWidth/2, 20+2*(font.getHeight()+2), Graphics.TOP|Graphics.HCENTER);
			break;

		case 2:
		case 3:
			// msg[screenState-2] picks the upload text in state 2 and the query text in state 3.
			String[] msg = {"正在上传成绩", "正在查询高分"};
			g.setColor(0x00000000);
			g.drawString(msg[screenState-2], canvasWidth/2, canvasHeight/2-30, Graphics.HCENTER | Graphics.TOP);
			g.drawString("请稍候......",  canvasWidth/2,  canvasHeight/2,  Graphics.HCENTER | Graphics.TOP);
			break;
			
		case 4:		//网络积分榜
			
			if (onlineLoaded) {
				g.setColor(0x00CBD8F2);
				g.drawString("网络积分榜", canvasWidth/2, 4, Graphics.TOP|Graphics.HCENTER);
				// Showing an online table marks the device as having uploaded and saves the flag
				// on every repaint of this screen.
				hasUploaded = true;
				saveFlag();
				// Row i uses displayRows[i*3] for the rank column and i*3+1 and i*3+2 for the two
				// centred lines.
				for (int i=pageIndex*rowsPerPage; i<onlineCount+1&&i<pageIndex*rowsPerPage+rowsPerPage; i++) {
					g.setColor(0x00CBD8F2);
					g.fillRect(5, 4+28+(i-pageIndex*rowsPerPage)*rowHeight, canvasWidth-10,rowHeight-4);
					g.setColor(0x00122C71);
					g.drawRect(5, 4+28+(i-pageIndex*rowsPerPage)*rowHeight, canvasWidth-10,rowHeight-4);
					g.setColor(0x00000000);
					g.drawString(displayRows[i*3], 8+xOffset, 4+28+7+(i-pageIndex*rowsPerPage)*rowHeight, Graphics.TOP|Graphics.LEFT);
					g.setColor(0x00000000);
					g.drawString(displayRows[i*3+1], canvasWidth/2+2+xOffset, 4+28+2+(i-pageIndex*rowsPerPage)*rowHeight, Graphics.TOP|Graphics.HCENTER);
					g.drawString(displayRows[i*3+2], canvasWidth/2+2+xOffset, 4+28+2+font.getHeight()+(i-pageIndex*rowsPerPage)*rowHeight, Graphics.TOP|Graphics.HCENTER);
					
				}
				if (pageIndex>0)
					drawArrow(canvasWidth/2, 23+animTick%3, g, true);
				if (pageIndex<onlineCount/rowsPerPage)
					drawArrow(canvasWidth/2, 4+28+4+rowsPerPage*rowHeight-animTick%3, g, false);
			}
			else {
				// Message lines are drawn one per 20 pixels, starting 50 pixels above the middle.
				for (int i=0; i<displayRows.length; i++) {
					g.drawString(displayRows[i], canvasWidth/2+xOffset, canvasHeight/2-50+i*20, Graphics.HCENTER | Graphics.TOP);
				}
			}
			drawLabelButton(canvasWidth-buttonWidth/2-3, canvasHeight-buttonHeight-2, "返回", g);
			break;
			
		case 8:	//没有上传记录
			
			g.setColor(0x00000000);
			g.drawString("你没有上传", canvasWidth/2, canvasHeight/2-30, Graphics.HCENTER | Graphics.TOP);
			g.drawString("过记录", canvasWidth/2,  canvasHeight/2,  Graphics.HCENTER | Graphics.TOP);
			drawLabelButton(buttonWidth/2+3, canvasHeight-buttonHeight-2, "确定", g);
			break;
		}
		g.setColor(0x00122C71);
		g.drawRect(0,0,canvasWidth-1,canvasHeight-1);
		g.drawRect(1,1,canvasWidth-3,canvasHeight-3);
		g.setClip(0,0,176,208);
		g.setColor(0xFF0000);
	}

	 /**
     * Called when a key is pressed.
     *
     * @param keyCode the key code of the button that was pressed
     */
    public final void keyPressed(int keyCode) {
    	// Only stores the key; run acts on it at its next tick.
    	gameAction = getGameAction(keyCode);
    	this.keyCode=keyCode;
    }
	
	/**
	 * Builds an array one longer with x appended; addScore does the same for scores, and the two
	 * are always called as a pair alongside localCount++.
	 */
	private void addName(String x) {
		String[] grown = new String[localNames.length+1];
		String[] tail = {x};
		System.arraycopy(localNames, 0, grown, 0, grown.length-1);
		System.arraycopy(tail, 0, grown, grown.length-1, 1);
		localNames = new String[grown.length];
		System.arraycopy(grown, 0, localNames, 0, grown.length);
	}
	
	private void addScore(String x) {
		String[] grown = new String[localScores.length+1];
		String[] tail = {x};
		System.arraycopy(localScores, 0, grown, 0, grown.length-1);
		System.arraycopy(tail, 0, grown, grown.length-1, 1);
		localScores = new String[grown.length];
		System.arraycopy(grown, 0, localScores, 0, grown.length);
	}
	
	/**
	 * Drops the last element; its only caller, dropLastEntry, does so only above five rows, so the
	 * array never empties.
	 */
	private void removeLastName() {
		String[] shrunk = new String[localNames.length-1];
		System.arraycopy(localNames, 0, shrunk, 0, shrunk.length);
		localNames = new String[shrunk.length];
		System.arraycopy(shrunk, 0, localNames, 0, shrunk.length);
	}
	
	private void removeLastScore() {
		String[] shrunk = new String[localScores.length-1];
		System.arraycopy(localScores, 0, shrunk, 0, shrunk.length);
		localScores = new String[shrunk.length];
		System.arraycopy(shrunk, 0, localScores, 0, shrunk.length);
	}
	
	/**
	 * Undoes the sixth row added in state 1; at five rows it does nothing.
	 */
	private void dropLastEntry() {
		if (localCount>5) {
			localCount--;
			removeLastName();
			removeLastScore();
		}
	}
	
	/**
	 * Closes the input, the output and then the connection, nulling each, so a second call does
	 * nothing.
	 */
	private void closeConnection() throws Exception {
	    if (inputStream!=null) {
	    	inputStream.close();
	    	inputStream = null;
		}
	    if (outputStream!=null) {
			outputStream.close();
	    	outputStream = null;
		}
	    if (httpConnection!=null) {
	    	httpConnection.close();
	    	httpConnection = null;
		}
	}
	/**
	 * Posts body to url, follows each 302 by posting again to the Location path, and returns the
	 * reply decoded as UTF-8.
	 */
	private String postRequest(String url, String body) throws IOException {
		try {
			closeConnection();
		}catch(Exception e2){
		}
		try {
			
			// Each true return is a 302 whose path sendPost left in redirectUrl; an exception from
			// sendPost ends the loop and is ignored.
			try {
				// 处理重定向请求:
				while (sendPost(url, body)) {
					url = redirectUrl;
				}
				
			} catch (Exception e) {
			}
			if (screenState != 100) {
				// The reply is limited to 1000 bytes; a longer one throws IOException, which run
				// treats as a connection failure.
				byte[] bt = new byte[1000];
				int i = 0;
				int ch = 0;
				while ((ch = inputStream.read()) != -1) {
					if (i >= bt.length) {
						throw new IOException("response too long");
					}
					bt[i] = (byte) ch;
					i++;
				}
				byte[] byt = new byte[i];
				for (int j = 0; j < byt.length; j++) {
					byt[j] = bt[j];
				}
				return new String(byt, 0, i, "UTF-8");
			} else {
				return " ";
			}
		} finally {
			if (outputStream != null)
				outputStream.close();
			if (inputStream != null)
				inputStream.close();
			if (httpConnection != null)
		    	httpConnection.close();
		}
	}
	
	private boolean sendPost(String url, String body) throws Exception {
		try {
			closeConnection();
		}catch(Exception e2){
		}
		
		// Through the gateway the request goes to the proxy address and the real host travels in
		// X-Online-Host.
		if (useGateway) {
			httpConnection = (HttpConnection)Connector.open("http://"+gateway+url);
			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("X-Online-Host",  host);
		}
		else {
			httpConnection = (HttpConnection)Connector.open("http://"+host+url);
			httpConnection.setRequestMethod("POST");
		}
		
		// 设置POST请求头
		httpConnection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		httpConnection.setRequestProperty("Connection", "close");//强制关闭连接
		httpConnection.setRequestProperty("Pragma", "no-cache");//不用缓存
		// 打开流
		outputStream = httpConnection.openOutputStream();

		// 发送POST
		outputStream.write(body.getBytes());
		// Opening the input stream moves the connection to its connected state, so the request is
		// sent before the response code is read.
		inputStream = httpConnection.openInputStream();

		int rc = httpConnection.getResponseCode();
		// Only 302 is treated as a redirect; any other code, including errors, ends the loop with
		// its body as the reply.
		if (rc!=302) {
			return false;
		}
		else
		{
			redirectUrl = httpConnection.getHeaderField("Location");
			redirectUrl = redirectUrl.trim();
			host = redirectUrl.substring(7, redirectUrl.length());
			int pos = host.indexOf("/");
			host = redirectUrl.substring(7, 7 + pos);
			redirectUrl = redirectUrl.substring(7+pos, redirectUrl.length());
		}
		return true;
		
	}
	/**
	 * Sends messagePayload as a text SMS to smsNumber; any failure while sending or closing
	 * returns false.
	 */
	private boolean sendSms() {
		
		boolean successFlag = true;
        String destination = "sms://" + smsNumber;

        MessageConnection mc = null;
        try {
            mc = (MessageConnection)Connector.open(destination);
            TextMessage messageObject = (TextMessage) mc.newMessage("text");
            messageObject.setAddress(destination);
 
            messageObject.setPayloadText(messagePayload);//发送内容
            
            mc.send(messageObject);
        } catch (Throwable th) {
        	successFlag = false;
        }

        if (mc != null) {
            try {
                mc.close();
            } catch (IOException ioe) {
                successFlag = false;
            }
        }
        return successFlag;
	}
	
	/**
	 * Handles the name form's commands; commandState tells which form sent them.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		switch (commandState) {
		case 1:
			if (command==okCommand) {
				// An invalid name returns early, so the form stays current behind the alert.
				if (validateName()) {
					playerName = nameField.getString().trim();
				}
				else
					return;
				display.setCurrent(this);
				inputForm = null;
			}
			else if (command==cancelCommand) {
				display.setCurrent(this);
				inputForm = null;
			}
			break;
		case 2:
			if (command==okCommand) {
				scoreField.getString();
				display.setCurrent(this);
				inputForm = null;
			}
			else if (command==cancelCommand) {
				display.setCurrent(this);
				inputForm = null;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Counts printable ASCII (0x21 to 0x7E) as one unit and any other character, space included,
	 * as two, allowing at most 8: "ab张三" is 1+1+2+2 = 6 and passes, while five Chinese characters
	 * make 10 and fail.
	 */
	private boolean validateName() {
		String name = nameField.getString();
		boolean result = true;	//valid
		if (name.length()==0)
			result = false;	//too short
		int actualLength = 0;
		for (int i=0; i<name.length(); i++) {
			char current = name.charAt(i);
			if (current>=0x21&&current<=0x7E) 
				actualLength++;
			else
				actualLength+=2;
		}
		
		if (actualLength>8) 
			result = false;	//too long
		if (!result) {
			// The alert times out after 2000 ms.
			Alert alert = new Alert("错误！", "用户名英文数字不超过8个字符，中文不超过4个字符，请正确输入您的用户名，然后再试！", null, null);
			alert.setTimeout(2000);
			display.setCurrent(alert);
		}
		return result;
	}
	
	private void showNameInput() {
		// Prefills the current name; the field takes at most 8 characters, and validateName
		// narrows this further for non-ASCII text.
		nameField = new TextField("姓名:", playerName, 8, TextField.ANY);
		
		inputForm = new Form("输入姓名");
		inputForm.append(nameField);
		inputForm.append("姓名是由英文字符和数字或中文组成，英文数字不超过8个字符，中文不超过4个字符。\n");
		inputForm.addCommand(okCommand);
		inputForm.addCommand(cancelCommand);
		// commandState must be 1 before the form's commands arrive so commandAction treats them as
		// name input.
		commandState = 1;
		display.setCurrent(inputForm);
		inputForm.setCommandListener(this);
	}
	
	/**
	 * Keeps printable ASCII and percent-encodes everything else plus '_', the SMS field separator:
	 * "a_b c" becomes "a%5Fb%20c".
	 */
	private String urlEncode(String s) { 
	    String result = ""; 
	    char[] chars = s.toCharArray();
	    for(int i = 0; i < chars.length; i++) {
	        if(chars[i]<0x21||chars[i]>0x7E||chars[i]=='_')//非可见ASCII字符和字段分隔符'_'才转码 
	        	result += percentEncodeChar(chars[i]);
	        else 
	        	result += chars[i]; 
	    }
	    
	    return result; 
	}
	
	// 按UTF-8编码转义: 一、二或三字节
	private String percentEncodeChar(char b) {
		// Below 0x80 one %XX results, below 0x800 two bytes, otherwise three: U+00E9 gives lead
		// 0xC3 and %C3%A9.
		final char ESCAPE = '%';
	    String result = "";
	    if (b<0x80)
	    	return ESCAPE+hexDigit(b/16)+hexDigit(b%16);
	    // b1 holds the low six bits under the 10 continuation prefix and is the last byte of both
	    // multi-byte forms.
	    int b1 = 0x0080|(0x003F&b);
	    if (b<0x800) {
	    	int lead = 0x00C0|(b>>6);
	    	return ESCAPE+hexDigit(lead/16)+hexDigit(lead%16)+ESCAPE+hexDigit(b1/16)+hexDigit(b1%16);
	    }
	    // b3 takes the top four bits under 1110 and b2 the middle six: U+4E2D gives b3 0xE4, b2
	    // 0xB8, b1 0xAD, so "%E4%B8%AD".
	    int b2 = 0x0080|((b>>6)&0x003F);
	    int b3 = 0x00E0|((b>>12)&0x000F);
	    result += ESCAPE;
	    result += hexDigit(b3/16);
	    result += hexDigit(b3%16);
	    result += ESCAPE;
	    result += hexDigit(b2/16);
	    result += hexDigit(b2%16);
	    result += ESCAPE;
	    result += hexDigit(b1/16);
	    result += hexDigit(b1%16);
	    
	    return result;
	}
	
	/**
	 * Returns the uppercase hex digit of x%16 as a one-character string; 0 to 9 are appended as
	 * ints, which print as their digits.
	 */
	private static String hexDigit(int x) {
	    String result = "";
	    switch (x % 16) {
	        case 0: result += (0); break;
	        case 1: result += (1); break;
	        case 2: result += (2); break;
	        case 3: result += (3); break;
	        case 4: result += (4); break;
	        case 5: result += (5); break;
	        case 6: result += (6); break;
	        case 7: result += (7); break;
	        case 8: result += (8); break;
	        case 9: result += (9); break;
	        case 10: result += ('A'); break;
	        case 11: result += ('B'); break;
	        case 12: result += ('C'); break;
	        case 13: result += ('D'); break;
	        case 14: result += ('E'); break;
	        case 15: result += ('F'); break;
	    }
	    return result;
	}
	
	/**
	 * Draws a four-row triangle with its tip at (x, y), widening from 1 to 5 pixels downward for
	 * an up arrow and upward for a down arrow.
	 */
	private static void drawArrow(int x, int y, Graphics g, boolean up) {
		if (up) {
			g.fillRect(x, y, 1, 1);
			g.fillRect(x-1, y+1, 3, 1);
			g.fillRect(x-1, y+2, 3, 1);
			g.fillRect(x-2, y+3, 5, 1);
		}
		else {
			g.fillRect(x, y, 1, 1);
			g.fillRect(x-1, y-1, 3, 1);
			g.fillRect(x-1, y-2, 3, 1);
			g.fillRect(x-2, y-3, 5, 1);
		}
    }
	
	/**
	 * The box is buttonWidth wide for every label, with its left edge set by the label's own
	 * width, and the white outline sits one pixel above the fill.
	 */
	private void drawLabelButton(int centerX, int topY, String labelText, Graphics g) {
		g.setColor(0x00122C71);
		g.fillRect(centerX-font.stringWidth(labelText)/2-1, topY-1, buttonWidth, buttonHeight);	//button background
		g.setColor(0x00FFFFFF);
		g.drawRect(centerX-font.stringWidth(labelText)/2-1, topY-2, buttonWidth, buttonHeight);	//button hilight
		g.drawString(labelText, centerX, topY, Graphics.HCENTER | Graphics.TOP);	//label text 
	}
	
	private void parseOnlineScores(String response) {
		// An empty reply leaves displayRows and onlineCount as they were.
		if (response.length()==0) {
			return;
		}
		
		// Walks the reply once: each ':' advances part up to 3 and each '|' advances barCount;
		// parts 1 and 2 feed bestScore, bestRank and rank, and everything after the third ':'
		// becomes records.
		char[] chars = response.toCharArray();
		String bestScore = "";
		String bestRank = "";
		String rank = "";
		String records = "";
		int part = 0;		//number of ':' seen, 3 means the records section
		int barCount = 0;
		boolean noData = false;
		for (int i=0; i<chars.length; i++) {
			
			// A 'P' two characters before a ':' is a tag skipped whole; it also sets noData, so no
			// records are collected after it.
			if ((chars[i]=='P')&&(chars[i+2]==':')) {//---- vital information 1: ----
				noData = true;
				i+=3;
			}
			// An 'R' tag of the same shape is skipped without touching the counters.
			if ((chars[i]=='R')&&(chars[i+2]==':')) {//---- vital information 2: ----
				i+=3;
			}
			if (chars[i]==':') {
				if (part<3) {
					part++;
					if (part==3) {
						// The character just after the third ':' is skipped as well.
						i++;
					}
				}
			}
			if (chars[i]=='|') {
				barCount++;
			}
			
			// Separators, newlines, 'P' and 'T' never enter the collected values.
			if (!(chars[i]=='|'||chars[i]==':'||chars[i]=='P'||chars[i]=='T'||chars[i]=='\n'||chars[i]=='\r')) {
				if (part==1&&barCount==1) {
					bestScore += chars[i];
				}
				if (part==2&&barCount==1) {
					bestRank += chars[i];
				}
				if (part==2&&barCount==2) {
					rank += chars[i];
				}
			}
			if (noData) {
				continue;
			}
			if (part==3
					&&chars[i]!='\n'&&chars[i]!='\r') {
				
				records += chars[i];
			}
		}
		// 20 slots: five rows and the summary row at three strings each fit with room left over.
		displayRows = new String[4*maxOnlineEntries];
		if (records.length()!=0) {
			int p;
			int cursor = 0;
			// Each '|' ends one field, and text after the last '|' is dropped; "1|A|100|2|B|90|"
			// fills slots 0 to 5 and stops with cursor 5.
			p = records.indexOf('|');
			while (p<records.length()) {
				displayRows[cursor] = records.substring(0, p);	//**** record 
				records = records.substring(p+1);
				p = records.indexOf('|');
				if (p==-1) {
					break;
				}
				else
					cursor++;
			}
			// Integer division gives one less than the rows filled: cursor 5 gives 1, the summary
			// row below raises it to 2 in slots 6 to 8, and paint draws rows 0 to 2.
			onlineCount = cursor/3;	//divide 3
			// An upload adds the player's rank as the summary; a query adds the best score and
			// best rank instead.
			if (screenState==2) {
				onlineCount++;
				displayRows[onlineCount*3] = "";
				displayRows[onlineCount*3+1] = "您的排名：";
				displayRows[onlineCount*3+2] = "第 "+rank;
			}
			if (screenState==3) {
				onlineCount++;
				displayRows[onlineCount*3] = "";
				displayRows[onlineCount*3+1] = "您的最高分:"+bestScore;
				displayRows[onlineCount*3+2] = "最高网络排名:"+bestRank;
			}
		}
		else {	//---- don't have record ----
			// With no records, row 0 carries a two-line message and onlineCount 0 makes paint show
			// only that row.
			onlineCount = 0;
			displayRows[0] = " ";
			displayRows[1] = "目前没有玩家";
			displayRows[2] = "上传过成绩.";
		}
	}
	/**
	 * Fetches url from the score host and returns at most 1000 bytes, decoded with the platform
	 * default encoding.
	 */
	private String httpGet(String url) throws IOException {
		HttpConnection httpConnection = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
	        // Through the gateway the fixed score host goes in X-Online-Host; the host field that
	        // redirects update is not used here.
	        if (useGateway) {
	        	httpConnection = (HttpConnection)Connector.open("http://"+gateway+url);
	        	httpConnection.setRequestProperty("X-Online-Host", "www.scoreserver.example:80");
	        }
	        else
	        	httpConnection = (HttpConnection)Connector.open("www.scoreserver.example:80" + url );
            outputStream = httpConnection.openOutputStream();
            inputStream = httpConnection.openInputStream();
            
            byte[] bt = new byte[1000];
			int i = 0;
			int ch = 0;
			while ((ch = inputStream.read()) != -1) {
				if (i >= bt.length) {
					throw new IOException("response too long");
				}
				bt[i] = (byte) ch;
				i++;
			}
			byte[] byt = new byte[i];
			for (int j = 0; j < byt.length; j++) {
				byt[j] = bt[j];
			}
            return new String(byt).substring(0, i);
        } finally {
        	if (outputStream != null)
				outputStream.close();
			if (inputStream != null)
				inputStream.close();
			if (httpConnection != null)
		    	httpConnection.close();
        }
    }
	/**
	 * Splits at the first '|' and trims both parts: "CODE | 12345" gives serviceCode "CODE" and
	 * smsNumber "12345"; run calls this only after checking that a '|' is present.
	 */
	private void parseSmsInfo(String response) {
		int delimiter = response.indexOf('|');
		serviceCode = response.substring(0, delimiter).trim();
		smsNumber = response.substring(delimiter+1).trim();
	}
	/**
	 * load the flag from the record store.
	 */
	private static void loadFlag()
	{
		RecordStore store;
		try
		{
			// On first use stores record [1, 1] so saveFlag can later overwrite record 1;
			// afterwards a first byte of 0 sets hasUploaded, and nothing here clears it.
			store = RecordStore.openRecordStore("flagstore", true);
			final int count = store.getNumRecords();
			if (count <= 0)
			{
				byte[] data = new byte[2];
				data[0] = 1;
				data[1] = 1;
				store.addRecord(data, 0, data.length);
			}
			else
			{
				byte[] data = store.getRecord(1);
				
				if (data[0] == 0x00)
				{
					hasUploaded = true;
				}
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}
	private static void saveFlag()
	{
		RecordStore store;
		try
		{
			// Writes 0 for uploaded and 1 otherwise into byte 0 of record 1; failures, including a
			// missing record, are ignored.
			store = RecordStore.openRecordStore("flagstore", true);
			byte[] data = new byte[2];
			
			if (hasUploaded)
			{
				data[0] = 0;
			}
			else
			{
				data[0] = 1;
			}
			
			store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}
	private void returnToMenu() {
		// Clearing running ends the worker loop after its current tick.
		running = false;
		screenState = 0;
		display.setCurrent(returnScreen);
	}
}
