/*
 * Receives multipart POST uploads of tab-tagged sensor logs and writes them as workspace files.
 * doPost checks the boundary and size, reads the whole body, cuts it into parts and passes each
 * part to saveAccFile. saveAccFile sorts the lines by tag into per-sensor CSV text and meta text,
 * and saveDataToResourceFile writes each into the static basefolder. That folder is shared by
 * every request and must be set before a POST arrives.
 */
package jp.quasanix.loggerserver;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.ParameterParser;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;

public class HascUploaderServlet extends HttpServlet
{
	private static final long	serialVersionUID		= -4718231431886490254L;
	/**
	 * Set by HascLoggerServer.toggleServer; every output file is created under this folder.
	 */
	public static IFolder basefolder = null;
	
	

    
	public HascUploaderServlet() {
		super();
	}

    public HascUploaderServlet(String string) {
	}

    /**
     * Parses the Content-Type parameters, splitting on ';' or ',' with names lowercased, so
     * "multipart/form-data; Boundary=xyz" yields the bytes of "xyz". Returns null when there is no
     * boundary parameter.
     */
    protected byte[] getBoundary(String contentType){
         ParameterParser parser = new ParameterParser();
         parser.setLowerCaseNames(true);
         Map params = parser.parse(contentType, new char[] {';', ','});
         String boundaryStr = (String) params.get("boundary");

         if (boundaryStr == null)  return null;
         byte[] boundary;
         try{
                 boundary = boundaryStr.getBytes("ISO-8859-1");
         } catch (UnsupportedEncodingException e) {
                 boundary = boundaryStr.getBytes();
         }
         return boundary;
    }



        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
        {
            response.setContentType("text/html");
            response.setStatus(HttpServletResponse.SC_OK);
            
        }

        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
        {
            request.getAttributeNames();        
        			
      	    int len = request.getContentLength();
      	    byte[] boundary = getBoundary(request.getHeader("Content-Type"));

      	    ServletInputStream servletInputStream = request.getInputStream();
     	     
      	    // Answers 400 when there is no boundary, the length is unknown (-1), or the body is
      	    // over 2 * 1024 * 1024 = 2097152 bytes, which also caps the buffer allocated below.
      	    if (boundary == null || len < 0 || len > 2 * 1024 * 1024) {
            	response.setContentType("text/plain");
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      	    		return;
      	    }
      	    
      	    byte buffer[] = new byte[len];
      	    int start = 0, rest = len;
      	    // Reads until the buffer holds len bytes or the stream ends; if it ends early, the
      	    // tail stays zero bytes.
      	    while (start < len) {
         	    int ret = servletInputStream.read(buffer, start, rest);
         	    if (ret < 0) break;
         	    if (start + ret > len) {
         	    } else {
         	        rest -= ret;
         	        start += ret;
         	    }
      	    }
      	     // Decoded with the platform default charset, so every position below is a character
      	     // offset in this string.
      	     String bufStr = new String(buffer);
      	     String boundaryStr = new String(boundary);
      	     int boundaryPos = 0; 
      	     String part = bufStr;
      	     // split the multipart body at each boundary and save every part that is not the terminal id field
      	     while (boundaryPos >= 0) {
        	     // Each pass finds the first boundary left in bufStr and then the next one, and
        	     // the text between them becomes one part. bufStr then advances so that the next
        	     // boundary starts the following pass, and the loop ends when no further boundary
        	     // is found.
        	     boundaryPos = bufStr.indexOf(boundaryStr);
        	     if (boundaryPos < 0)  continue;
        	     // Skips the boundary and one more character, which is the line end when lines end
        	     // in a single "\n".
        	     part = bufStr.substring(boundaryPos + boundaryStr.length() + 1);
                 boundaryPos = part.indexOf(boundaryStr);
                 bufStr = part;
                 if (boundaryPos < 0) {
                	 continue;
                 }
                 // Drops the two characters before the next boundary, the "--" that opens a
                 // delimiter line, so "...data\n--xyz" leaves "...data\n".
                 part = part.substring(0, boundaryPos - 2);

                 // Any part that contains "terminalId", in its header or its data, is skipped
                 // without being saved.
                 if (part.indexOf("terminalId") >= 0) continue;

               saveAccFile(part);
                    
              }   	     
      	     response.setContentType("text/plain");
             response.setStatus(HttpServletResponse.SC_OK);
      	}        
        
        /**
         * Returns the text from pos up to, but not including, the next "\n". With no later "\n" it
         * returns "", which also ends the caller's loop, so a final line without a newline is
         * ignored.
         */
        public String getLine(String source, int pos) {
	       	int lastline = source.indexOf("\n",pos);
	       	if (lastline >= 0) {
	       		return source.substring(pos,lastline);
	       	} else {
	       		return "";
	       	}
        }

        
        /**
         * The first line of the part is taken as the Content-Disposition header. Its filename is
         * cut at the first '.', so "log1.txt" gives log1-acc.csv, log1-gyro.csv, log1-mag.csv,
         * log1-loc.csv and log1.meta.
         */
        void saveAccFile(String buffString) {                  	
   	         String disposition = getLine(buffString,0);
   	         ParameterParser parser = new ParameterParser();
   	         parser.setLowerCaseNames(true);
   	         Map params = parser.parse(disposition, new char[] {';', ','});
   	         String filename = (String) params.get("filename");
   	         
   	         String basename = filename.substring(0,filename.indexOf("."));
   	         String accfilename = basename + "-acc" + ".csv";
   	         String gyrofilename = basename + "-gyro" + ".csv";
   	         String magfilename = basename + "-mag" + ".csv";
   	         String locationfilename = basename + "-loc" + ".csv";
   	         String metafilename = basename + ".meta";
  
   	         System.out.println("Uploaded FileName: " + filename);
   	         
   	         // Skips the header line, its "\n" and one more character, which is a blank separator
   	         // line when lines end in "\n".
   	         int pos = disposition.length() + 2;
   	         try{   	        				
   	        	 	StringWriter labelFile = new StringWriter();
   	        	 StringWriter accFile = new StringWriter();
   	        	 StringWriter gyroFile = new StringWriter();
   	        	 StringWriter magFile = new StringWriter();
   	        	 StringWriter locFile = new StringWriter();
   	        	
   	        	 String line = getLine(buffString,pos);
   	        	 boolean acc=false, gyro=false, mag=false, loc=false;
   	        	 		
   	        	 // The loop stops at the first empty line or when no "\n" remains. Each line goes
   	        	 // to the first branch whose tag it contains, so the order of the chain decides
   	        	 // ties. The text after the tag and a tab is kept, and a line whose tag is not
   	        	 // followed by a tab and text is dropped.
   	        	 while (line.length() > 0) {
   	        		 if (line.contains("ACC")) {
   	        			String dd[] = line.split("ACC\t");
   	        			if (dd.length > 1) {
   	        				accFile.write(dd[1] + "\n");
   	        				if (acc == false) acc = true;	   	        			}
   	        		 } else if (line.contains("GYRO")) { 
 	        				String dd[] = line.split("GYRO\t");
 	        				if (dd.length > 1) {
 	        					gyroFile.write(dd[1] + "\n");
 	        					if (gyro == false) gyro = true;	 	        					}
 	        				} else if (line.contains("MAG")) { 
 	        					String dd[] = line.split("MAG\t");
 	        					if (dd.length > 1) {
 	        						magFile.write(dd[1] + "\n");
 	        						if (mag == false) mag = true;	   	        					}
 	        				} else if (line.contains("LOC")) { 
 	        					String dd[] = line.split("LOC\t");
 	        					if (dd.length > 1) {
 	        						locFile.write(dd[1] + "\n");
 	        						if (loc == false) loc = true;
 	        					}
   	        		 	} else if (line.contains("TAGS")) {
   	        		 		String dd[] = line.split("TAGS\t");
   	        		 		if (dd.length > 1) {
   	        		 			labelFile.write("Tags: " + dd[1] + "\n");
   	        		 		}   	        		 		
   	        		 	} else if (line.contains("LOG_VERSION")) {
   	        		 		String dd[] = line.split("LOG_VERSION\t");
   	        		 		if (dd.length > 1) {
   	        		 			labelFile.write("LogVersion: " + dd[1] + "\n");
   	        		 		}   	        		 		
   	        		 	} else if (line.contains("TERMINAL_ID")) {
   	        		 		String dd[] = line.split("TERMINAL_ID\t");
   	        		 		if (dd.length > 1) {
   	        		 			labelFile.write("TerminalID: " + dd[1] + "\n");
   	        		 		}
   	        		 	} else if (line.contains("TERMINAL_TYPE")) {
   	        		 		String dd[] = line.split("TERMINAL_TYPE\t");
   	        		 		if (dd.length > 1) {
   	        		 			labelFile.write("TerminalType: " + dd[1] + "\n");
   	        		 		}   	        		 		
   	        		 	} else if (line.contains("COMMENT")) {
   	        		 		String dd[] = line.split("COMMENT\t");
   	        		 		if (dd.length > 1) {
   	        		 			labelFile.write("Comment: " + dd[1] + "\n");
   	        		 		}
   	        		 	} else {
   	        		 		System.out.println("no output[" + line + "]");
   	        		 	}
   	        		 	pos += line.length() + 1;
   	        		 	line = getLine(buffString,pos);
   	        	 }
   	        		
   	        	accFile.close();
   	        	gyroFile.close();
   	        	labelFile.close();
               // A sensor file is written only if at least one of its lines was kept, while the
               // meta file is always written, even when empty.
               if (acc) saveDataToResourceFile(accFile.toString(), accfilename);
               if (gyro) saveDataToResourceFile(gyroFile.toString(), gyrofilename);
               if (mag) saveDataToResourceFile(magFile.toString(), magfilename);
               if (loc) saveDataToResourceFile(locFile.toString(), locationfilename);
               saveDataToResourceFile(labelFile.toString(), metafilename);

   	        		
   	        	 } catch (FileNotFoundException e) {
   	        		 e.printStackTrace();
   	        	 } catch (IOException e) {
   	        		 e.printStackTrace();
   	        	 }

           
        }
        
        /**
         * Encodes data as UTF-8 and creates the file in basefolder, or overwrites it without
         * keeping local history. A name that resolves outside basefolder, or any other failure, is
         * rethrown as a RuntimeException that escapes saveAccFile and doPost.
         */
        void saveDataToResourceFile(String data, String filename) {
        		try {
                ByteArrayInputStream bain = new ByteArrayInputStream(data.getBytes("UTF-8"));
    	        		IFile outf = basefolder.getFile(filename);
    	        		if (!basefolder.getFullPath().isPrefixOf(outf.getFullPath())) {
    	        			throw new IOException("file name outside of data folder: " + filename);
    	        		}
    	        		if (outf.exists()) outf.setContents(bain, true, false, null);
    	        		else outf.create(bain, true, null);
                bain.close();
        
                System.out.println("wrote file:" + filename);
        		} catch (Exception ex) {
        			throw new RuntimeException(ex);
        		}
    	 }

}
