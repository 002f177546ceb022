/*
 * Runs a background thread that periodically emails workflow participants about work items waiting
 * in their offered and allocated queues of a YAWL resource service work queue gateway. Each pass
 * reads every participant and their queued items as XML. It skips any user and item key already
 * recorded within the past day, either in the static in-memory log or in the database log. For
 * each remaining item that has a custom form matching the optional filter, it calls email and then
 * records the key. email signs a form link, fetches a read-only copy of the page as the message
 * body, and sends one SMTP message per recipient. The constructor starts the thread, wakeUp cuts a
 * sleep short, and pleaseDie ends the loop.
 */
package com.syrera.applications.par.daemon;

import com.syrera.applications.data.DatabaseUtil;
import com.syrera.applications.data.SendLogEntry;
import com.syrera.applications.par.servlets.NotifyServlet;
import com.syrera.applications.util.Translator;
import com.syrera.applications.util.YawlUtils;
import com.syrera.util.http.HttpUtils;
import com.syrera.util.security.RFC2104;
import com.syrera.util.xml.ParserXML;
import com.syrera.util.xml.XMLParseError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.exception.SQLGrammarException;
import org.jdom.JDOMException;
import org.yawlfoundation.yawl.resourcing.rsInterface.WorkQueueGatewayClient;

public class NotifyDaemon extends Thread
{

	/**
	 * Checked by the run loop; once true, the loop returns after the current sleep instead of
	 * starting another pass.
	 */
	private boolean pleaseDie;
	/**
	 * Set by wakeUp and read under the same lock in goToSleep, so a request made while a pass is
	 * running still skips the next sleep.
	 */
	private boolean workRequested;
	private Properties smtpProperties;
	private String emailSender;
	private String ccEmailAccount;
	private String bccEmailAccount;
	private String emailPassword;
	private String companyEmailPostfix;
	private int sleepTimeInMinutes;
	/**
	 * When null, every item with a custom form is mailed; otherwise the item's customform text
	 * must contain this substring.
	 */
	private String customFormSubstringFilter;
	private YawlUtils util;
   private static Map<String,Date> PROCESSED = new HashMap<>();
   private static       long TIME_FOR_NEXT_CLEAN = 0;
   /**
    * 1000*60*60*24 is 86,400,000 ms, which still fits in int before it is widened to long.
    */
   private final static long ONE_DAY = 1000*60*60*24; 
	private String username;
	private String password;
	private String yawlPrefix;
	private String urlFind;
	private String urlReplace;
	private String externalUrlReplace;



	/**
	 * Normalises the mail addresses and clamps the period, then starts the thread, so the instance
	 * is already polling when the constructor returns.
	 */
	public NotifyDaemon(String yawlPrefix,
			String username,
			String password,
			Properties smtpProperties,
			String emailSender,
			String emailPassword,
			String ccEmailAccount, 
			String bccEmailAccount, 
			String urlFind,
			String urlReplace,
			String externalUrlReplace,
			String companyEmailPostfix,
			String customFormSubstringFilter,
			int sleepTimeInMinutes) throws IOException
	{
		super("YC_WORKITEM_NOTIFICATION_DAEMON");
		// As a daemon thread it does not keep the JVM alive, and it runs at minimum priority.
		this.setDaemon(true);
		this.setPriority(Thread.MIN_PRIORITY);
		this.pleaseDie = false;
		this.username = username;
		this.password = password;
		this.yawlPrefix = yawlPrefix;
		this.util = YawlUtils.get(yawlPrefix, username, password);
		this.smtpProperties = smtpProperties;
		this.companyEmailPostfix = companyEmailPostfix;

		// A bare sender name gets the company postfix appended; one that already contains '@' is
		// used as given.
		if (emailSender.indexOf("@") == -1)
		{
			this.emailSender = emailSender + this.companyEmailPostfix;
		}
		else
		{
			this.emailSender = emailSender;
		}

		// The cc account is kept as given when it is null, empty or already contains '@';
		// otherwise the postfix is appended. email later uses it only if it contains '@'.
		if ( ccEmailAccount == null || ccEmailAccount.length() <= 0 || ccEmailAccount.indexOf("@") != -1)
		{
			this.ccEmailAccount = ccEmailAccount;
		}
		else
		{
			this.ccEmailAccount = ccEmailAccount + this.companyEmailPostfix;
		}

		if ( bccEmailAccount == null || bccEmailAccount.length() <= 0 || bccEmailAccount.indexOf("@") != -1)
		{
			this.bccEmailAccount = bccEmailAccount;
		}
		else
		{
			this.bccEmailAccount = bccEmailAccount + this.companyEmailPostfix;
		}

		// Values below 2, including 0 and negatives, become 2, so passes are at least two minutes
		// apart.
		if (sleepTimeInMinutes < 2)
		{
			sleepTimeInMinutes = 2;
		}
		this.sleepTimeInMinutes = sleepTimeInMinutes;
		this.workRequested = false;
		this.emailPassword = emailPassword;
		this.urlFind = urlFind;
		this.urlReplace = urlReplace;
		this.externalUrlReplace = externalUrlReplace;
		this.customFormSubstringFilter = customFormSubstringFilter;

		start();
	}

	/**
	 * Interrupts only while goToSleep is sleeping; at other times the flag alone makes the next
	 * goToSleep return without sleeping.
	 */
	public void wakeUp()
	{
		synchronized (this)
		{
			workRequested = true;
			if (sleeping)
			{
				interrupt();
			}
		}
	}

	/**
	 * Sleeps for the configured minutes unless work was requested. A request that interrupts the
	 * sleep leaves workRequested true, so the following call also returns at once and clears it.
	 */
	private void goToSleep()
	{
		boolean hasWorkBeenRequested;

		synchronized (this)
		{
			sleeping = true;
			hasWorkBeenRequested = workRequested;
		}

		if (!hasWorkBeenRequested)
		{
			try
			{
				sleep(sleepTimeInMinutes * 60 * 1000L);
			}
			catch (InterruptedException ex)
			{
			}
		}
		else
		{
			workRequested = false;
		}

		sleeping = false;
	}

	/**
	 * A fixed two-second pause before each pass; an interrupt here is swallowed, and wakeUp does
	 * not send one because sleeping is false.
	 */
	private void stall()
	{
		try
		{
			sleep(2000);
		}
		catch (InterruptedException ex)
		{
		}
	}

	/**
	 * The flag is set before waking, so the interrupted sleep leads straight to the return in run.
	 */
	public void pleaseDie()
	{
		pleaseDie = true;
		this.wakeUp();
	}
	
	
	
	   /**
	    * Shared by all instances and keyed "userid:uniqueid" with the time each notice was sent;
	    * access is guarded by synchronizing on the map object itself.
	    */
	   private static Map<String,Date> SENT_LOG = new HashMap<>();
	   /**
	    * Queue codes passed to getQueuedWorkItems; each code is also the index of its title in
	    * QUEUE_NAMES.
	    */
	   public final static int OFFERED  = 0;
	   public final static int ALLOCATED = 1;
	   public final static int STARTED = 2;
	   private static Map<String,Date> initSentLog()
	   {
		   if (SENT_LOG == null)
		   {
			   SENT_LOG = new HashMap<>();
		   }
		   return SENT_LOG;
	   }

		public final static String[] QUEUE_NAMES = 
		{
			"Available Work",
			"Assigned Work",
			"Work in Progress"
		};

		/**
		 * Set under the lock in goToSleep, and wakeUp reads it to decide whether to interrupt.
		 */
		private boolean sleeping;

		@Override
		public void run()
		{
			while (!pleaseDie)
			{
				goToSleep();
				// pleaseDie sets its flag before interrupting, so a shutdown during the sleep
				// returns here without starting another pass.
				if (pleaseDie || ! this.isAlive())
				{
					return;
				}
				stall();

				System.err.println("NotifyDaemon.run()");
				long start = System.currentTimeMillis();
				// Built once per pass, so keys saved by saveLogEntry during this pass are not in
				// it.
				Set<String> sent = sent();
				try
				{
					// A fresh gateway connection is made on each pass and disconnected at its end.
					String wqURL = yawlPrefix + "/resourceService/workqueuegateway";
					WorkQueueGatewayClient wqClient = new WorkQueueGatewayClient(wqURL);
					String wqHandle = wqClient.connect(username, password);
					String participants = wqClient.getAllParticipants(wqHandle);
					participants = ParserXML.extractPCData(participants);

					String id;
					String userid;
					String queue;
					String workItem;
					String caseId;
					String emailAuthToken;
					String ccAllEmailsTo;
					String customform;
					int index = 0; // position of the next participant element
					for(String participant = ParserXML.extractElement("participant", participants, index); 
							participant != null; 
							participant = ParserXML.extractElement("participant", participants, index)) 
					{
						// get participant id and userid
						id = ParserXML.extractAttributeM("id", participant);
						userid = ParserXML.extractPCDataM(ParserXML.extractElementM("userid", participant));
						int workItemIndex = 0;
						// Only OFFERED and ALLOCATED are polled, so STARTED items are never
						// mailed; q also selects the queue title for the subject.
						for (int q = OFFERED; q <= ALLOCATED; q++)
						{
							queue = wqClient.getQueuedWorkItems(id, q, wqHandle);
							workItemIndex = 0;
							queue = ParserXML.extractPCData(queue);
							for(workItem = ParserXML.extractElement("workItemRecord", queue, workItemIndex) ; 
									workItem != null; 
									workItem = ParserXML.extractElement("workItemRecord", queue, workItemIndex))
							{
								// The key joins the item's uniqueid, its enablement time and "_"
								// plus its id; for example, "A", "500" and "T" give "A500_T",
								// checked against "bob:A500_T" for user bob.
								String uniqueid = ParserXML.extractPCDataM(ParserXML.extractElementM("uniqueid", workItem)) + 
										ParserXML.extractPCDataM(ParserXML.extractElement("enablementTimeMs", workItem));
								String taskid = ParserXML.extractPCDataM(ParserXML.extractElementM("id", workItem));
								uniqueid += "_"+taskid;
								System.err.println("LOOP:WorkItem:" + userid+"\t"+workItemIndex +"\t"+uniqueid +"\t"+ sent.contains(userid+":"+uniqueid));
								if ( ! sent.contains(userid+":"+uniqueid) )
								{
									// get case level attributes
									caseId = ParserXML.extractPCDataM(ParserXML.extractElement("caseid", workItem));
									emailAuthToken =  ParserXML.extractPCData(ParserXML.extractElement("emailAuthToken", workItem));
									ccAllEmailsTo =  ParserXML.extractPCData(ParserXML.extractElement("ccAllEmailsTo", workItem));
									// if are null, then get from case data.
									if ( emailAuthToken == null )
									{
										// The case data is fetched only when the item carries no
										// token, and then ccAllEmailsTo is replaced by the
										// case-data value even if the item had one.
										String caseData = wqClient.getCaseData(caseId, wqHandle);
										emailAuthToken =  ParserXML.extractPCData(ParserXML.extractElement("emailAuthToken", caseData));
										ccAllEmailsTo =  ParserXML.extractPCData(ParserXML.extractElement("ccAllEmailsTo", caseData));
									}
									customform = ParserXML.extractPCData(ParserXML.extractElement("customform", workItem));
									
									// After this fallback the token can no longer be null, so the
									// next test turns on customform and the filter.
									if ( emailAuthToken == null )
									{
										emailAuthToken = NotifyServlet.BLANK_AUTH_TOKEN;										
									}
									
									// Items without a custom form, or whose form does not match
									// the filter, are never logged, so they are examined again on
									// every pass.
									if ( 
										emailAuthToken != null 
										&& 
										customform != null
										&& 
										(this.customFormSubstringFilter == null || customform.indexOf(customFormSubstringFilter) > -1)
										)
									{
										try
										{
											email(userid, QUEUE_NAMES[q], emailAuthToken, ccAllEmailsTo, workItem);
											// Runs whenever email returns normally, including its
											// early return for completed, cancelled or opted-out
											// pages, so those items are also treated as sent for a
											// day.
											saveLogEntry(userid, uniqueid);
										}
										catch (Exception ex)
										{
											// an item that can't be mailed stops neither the other items nor the other participants
											ex.printStackTrace();
										}
									}
								}
								//ok onto the next work item in this queue...
								workItemIndex = ParserXML.skipElement("workItemRecord", queue, workItemIndex);
							}
						}
						// Moves past the current participant, and the for loop's update reads from
						// this position; without it the same participant would be read forever.
						index = ParserXML.skipElement("participant", participants, index);
					}

					// Reached only when the whole pass succeeds; any earlier failure goes to the
					// catch below, and the loop returns to sleep.
					wqClient.disconnect(wqHandle);
					System.err.println("Saving sent info");
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
				System.err.println("Notify processing time:"+(System.currentTimeMillis() - start)/1000 +" sec");
			}
		}
		
		   /**
		    * Records the key in memory first, so it suppresses repeats in this process for a day
		    * even if the database write fails; HibernateException is ignored.
		    */
		   private void saveLogEntry(String userid, String uniqueid)
		   {
		      String key = userid+":"+uniqueid;
		      // Locks the same map object that sent() locks while pruning.
		      synchronized ( initSentLog() ) 
		      {
		         SENT_LOG.put(key, new Date());
		      }
			try
			{
				SessionFactory sessionFactory = DatabaseUtil.getSessionFactory(); 
				Session session = sessionFactory.openSession();
				Transaction t = session.beginTransaction();
				// The protocol "email" and type "task" match the values sent() queries for, so
				// these are the entries it reads back.
				session.saveOrUpdate(new SendLogEntry(userid, uniqueid, "email", "task"));
				t.commit(); 
				session.close();
			}
			catch (HibernateException error)
			{
			}
		   }

		   // Keys ("user:workitem") of notifications sent within the last day, from memory and the database.
		   private Set<String> sent()
		   {
		      // A key sent 25 hours ago is pruned, while one sent 23 hours ago is kept and
		      // returned.
		      Date oneDaysAgo = new Date(System.currentTimeMillis() - ONE_DAY);
		      Set<String> ans = new HashSet<>();
		      synchronized ( initSentLog() )
		      {
		    	  // Iterates a copy of the keys so entries can be removed from SENT_LOG inside the
		    	  // loop without a ConcurrentModificationException.
		    	  Set<String> keys = new HashSet<>(SENT_LOG.keySet());
		    	  for (String key : keys )
		    	  {
		    		  Date lastSent = SENT_LOG.get(key);
		    		  if ( lastSent.before(oneDaysAgo) )
		    		  {
		    			  SENT_LOG.remove(key);
		    		  }
		    		  else
		    			  ans.add(key);
		    	  }
		      }

			// Database entries are added in the same "username:workitemId" shape that run checks,
			// so notices recorded in the table but absent from this process's memory are skipped
			// as well.
			try
			{
				SessionFactory sessionFactory = DatabaseUtil.getSessionFactory();
				Session session = sessionFactory.openSession();
				Query query = session.createQuery("from com.syrera.applications.data.SendLogEntry "
						+ " where message_protocol = :protocol"
						+ " and  message_type = :message_type"
						+ " and  sent_timestamp > :time "
						);
				query.setString("protocol", "email");
				query.setString("message_type", "task");
				query.setTimestamp("time", oneDaysAgo);
				@SuppressWarnings("unchecked")
				List<SendLogEntry> list = query.list();
				for (SendLogEntry sent : list )
				{
					String id = sent.getWorkitemId();
					String username = sent.getUsername();
					ans.add(username+":"+id);
					System.err.println("Adding :"+username+":"+id);
				}
				session.close();
				return ans;
			}
			catch (SQLGrammarException error)
			{
				System.err.println("SQL:"+error.getSQL());
				error.printStackTrace();
			}
			catch (Throwable t)
			{
				System.err.println(t.getClass().getName());
				Throwable cause = t.getCause(); 
				if ( cause != null )
					System.err.println(cause.getClass().getName());
				t.printStackTrace();
			}
	        // On any database failure, only the in-memory keys are returned, and the pass still
	        // runs.
	        return ans;
		   }



	/**
	 * Builds a signed form link for the item, loads a read-only copy of the page, and unless that
	 * page opts out, mails it to the participant and to each copy address. A failure for the
	 * participant propagates to run.
	 */
	private void email(String userId, String queueName, String emailAuthToken, String ccAllEmailsTo, String item) throws AddressException, MessagingException, XMLParseError, MalformedURLException, IOException, JDOMException
	{
      System.err.println("call to email");
		String caseid = ParserXML.extractPCDataM(ParserXML.extractElementM("caseid", item));
		String taskid = ParserXML.extractPCDataM(ParserXML.extractElementM("taskid", item));

		String url = util.getCustomFormURLForItem(item);

		StringBuilder buffer = new StringBuilder(url);
		if (url.indexOf("?") > -1)
		{
			buffer.append("&workitem=");
		}
		else
		{
			buffer.append( "?workitem=");
		}
		buffer.append(caseid);
		buffer.append(":");
		buffer.append(taskid);
		buffer.append("&user_id=");
		buffer.append(userId);

		// The same auth object signs both the read-only fetch URL and the mailed link, each over
		// its own final text before "&MAC=" is appended.
		RFC2104 auth = new RFC2104(emailAuthToken);
		String readonlyURL = buffer + "&READONLY=true";
		if (readonlyURL.startsWith("https"))
		{
			// The fetch always uses plain http: a leading "https" is rewritten before urlFind is
			// applied.
			readonlyURL = readonlyURL.replaceFirst("https", "http");
		}
		// String.replaceFirst reads urlFind as a regular expression and urlReplace as a
		// replacement pattern, so characters such as '.' or '$' have regex meaning.
		readonlyURL =  readonlyURL.replaceFirst(this.urlFind, this.urlReplace);
		String mac = auth.mac(readonlyURL);
		readonlyURL += "&MAC=" + mac;
		String text = HttpUtils.loadPage(readonlyURL);
		// Either marker suppresses the mail, yet email still returns normally, so run logs the
		// item as sent.
		if (text.indexOf("This task may have already been completed or cancelled.") > - 1 ||
				text.indexOf("<!-- Not for Email Notification -->") > - 1
				)
		{
			return; // no mail.
		}
		// The link starts again from buffer, so it has no READONLY flag, no http downgrade and no
		// urlReplace rewrite. externalUrlReplace is applied only when it is non-null, non-blank
		// and not the text "null".
		url = buffer.toString();
		if (this.externalUrlReplace != null )
		{
			if ( externalUrlReplace.trim().length() > 0 )
			{
				if ( ! "null".equalsIgnoreCase(externalUrlReplace) )
				{
					url = url.replaceFirst(this.urlFind, this.externalUrlReplace);
				}
			}
		}
		mac = auth.mac(url);
		url += "&MAC=";
		url += mac;
		String taskName = ParserXML.extractPCDataM(ParserXML.extractElementM("taskid", item));
		// For example, "Approve_Order_12" becomes "Approve Order"; a task id without '_' gives -1
		// here, and substring throws.
		int index = taskName.lastIndexOf("_");
		taskName = taskName.substring(0, index).replace('_', ' ').trim();

		String subject = queueName + " " + taskName;

		String emailAddress = userId;
		String linkText = "Please click here to continue.";
		// A page without a form is treated as a notice only: the subject changes and no link is
		// added.
		if ( text.indexOf("<form") == -1 )
		{
			subject = "Notification of "+taskName;
			linkText = "";
		}
		// For a page containing "<!--language fr -->", the text between the space after the marker
		// and " -->" trims to "fr".
		int index1 = text.indexOf("<!--language ");
		String from_language = "en";
		String to_language = from_language;
		if ( index1 > -1 )
		{
			index1 = text.indexOf(" ", index1);
			int index2 = text.indexOf(" -->", index1);
			to_language = text.substring(index1, index2).trim();
			// Codes of 2 to 5 characters, such as "fr" or "pt-BR", trigger translation; anything
			// else leaves the English text.
			if ( to_language.length() >=2 && to_language.length() <= 5)
			{
				subject = Translator.translate(subject, from_language, to_language, true, false);
				linkText = Translator.translate(linkText, from_language, to_language, true, false);
			}
		}

		if ( linkText.length() > 0 )
		{
			linkText = "<div id='continue_link'><a href=\""+url+"\">"+linkText+"</a></div>";
		}

		// For example, "Available Work Approve Order" for case 42 becomes "Available Work Approve
		// Order 42".
		subject = subject +" "+ ParserXML.extractPCDataM(ParserXML.extractElementM("caseid", item));

		System.err.println("userid=" + emailAddress);
		System.err.println("subject=" + subject);
		System.err.println("URL=" + url);

		List<InternetAddress> addresses = new ArrayList<InternetAddress>();
		// The shared properties are cloned, so setting the transport protocol here does not change
		// smtpProperties for later calls.
		Properties props = (Properties) smtpProperties.clone();
		props.setProperty("mail.transport.protocol", "smtp");
		javax.mail.Session s = javax.mail.Session.getInstance(props, null);
		InternetAddress from = new InternetAddress(emailSender);

		// A bare user id such as "bob" gets the company postfix; the participant is always the
		// first entry in addresses.
		if (emailAddress.indexOf("@") == -1)
		{
			emailAddress = emailAddress + companyEmailPostfix;
		}
		addresses.add(new InternetAddress(emailAddress));
		// Each copy address is added only when it contains '@', so a blank cc, bcc or case value
		// adds no recipient.
		if ( ccAllEmailsTo != null && ccAllEmailsTo.indexOf('@') > -1 )
		{
			InternetAddress cc = new InternetAddress(ccAllEmailsTo);
			addresses.add(cc);
		}
		if ( ccEmailAccount != null && ccEmailAccount.indexOf("@") > -1 )
		{
			InternetAddress cc = new InternetAddress(ccEmailAccount);
			addresses.add(cc);
		}
		if ( bccEmailAccount != null && bccEmailAccount.indexOf("@") > -1)
		{
			InternetAddress bcc = new InternetAddress(bccEmailAccount);
			addresses.add(bcc);
		}
		text = HttpUtils.relinkPageAsEmailMessage(url, text, linkText , null);

		Map<String,byte[]> images = new HashMap<>();
		// relinkContent fills images, and whether that map is empty decides below between a single
		// HTML body and a multipart message.
		String newPage = HttpUtils.relinkContent(url, text, images, 4096);

		// Every address, the cc and bcc accounts included, gets its own message with itself as the
		// only TO recipient, and each send opens its own SMTP connection.
		for (InternetAddress to : addresses)
		{
			try
			{
				MimeMessage message = new MimeMessage(s);
				message.setFrom(from);
				message.addRecipient(Message.RecipientType.TO, to);
				message.setSubject(subject, "UTF-8");
				Transport transport = s.getTransport("smtp");
				// The host comes from the session, then from props, then defaults to 127.0.0.1.
				String host = s.getProperty("mail.smtp.host");
				System.err.println("HOST="+host);
				if ( host == null )
					host = props.getProperty("mail.smtp.host");
				if ( host == null )
					host = "127.0.0.1";
			
				// Authenticates as emailSender with emailPassword on every connection.
				transport.connect(host, emailSender, emailPassword);
				if ( images.size() == 0 )
				{
					message.setDataHandler(new DataHandler(new ByteArrayDataSource(newPage, "text/html; charset=UTF-8")) );
					message.saveChanges();
					transport.sendMessage(message,message.getRecipients(Message.RecipientType.TO));
				}
				else
				{
					MimeMultipart multipart = new MimeMultipart("related");
					// first part  (the html)
					BodyPart messageBodyPart = new MimeBodyPart();
					messageBodyPart.setContent(newPage, "text/html; charset=UTF-8");
					multipart.addBodyPart(messageBodyPart);
					// The TreeSet sorts the image names, so the parts are added in a stable order.
					Set<String> imageNames = new TreeSet<>(images.keySet());
					for ( String imageName : imageNames )
					{
						byte[] data = images.get(imageName);
						// get content type...
						String [] parts = imageName.split("_");
						String mimeType = null;
						// A three-part name such as "image_png_3" is typed from its middle part,
						// "png", by way of a dummy file name.
						if ( parts.length == 3 )
						{
							mimeType = URLConnection.guessContentTypeFromName("http://localhost/a."+parts[1]);
						}
						if ( mimeType == null )
						{
							ByteArrayInputStream in = new ByteArrayInputStream(data);
							mimeType = URLConnection.guessContentTypeFromStream(in);
						}
						// If neither the name nor the bytes give a type, a three-part name falls
						// back to "first/second", and any other name falls back to text/plain.
						if ( mimeType == null )
						{
							if ( parts.length == 3 )
							{
								mimeType = parts[0]+"/"+parts[1];
							}
							else
							{
								mimeType = "text/plain";
							}
							
						}
						System.err.println(imageName +"\t"+data.length+"\t"+mimeType);
						messageBodyPart = new MimeBodyPart();
						messageBodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(data, mimeType)));
						// Each part's Content-ID is its image's map key in angle brackets.
						messageBodyPart.setHeader("Content-ID", "<"+imageName+">");
						multipart.addBodyPart(messageBodyPart);
					}
					// Put parts in message
					message.setContent(multipart);
					message.saveChanges();
					transport.sendMessage(message,message.getRecipients(Message.RecipientType.TO));
				}
				transport.close();			
			}
			catch (MessagingException ex)
			{
				// the participant's own mail must go; a copy that fails stops neither the other copies nor the send log
				if (to == addresses.get(0))
					throw ex;
				// A failed copy is only printed and the loop continues. A participant failure is
				// rethrown above, so run skips saveLogEntry and the item is tried again on the
				// next pass.
				ex.printStackTrace();
			}
		}
	}
}
