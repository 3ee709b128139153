/*
 * Turns command-line options into a request for GenerateSqlAndQueryband, which builds a Teradata
 * query band and SQL statement over a JDBC connection. The tool prints both, and can also log
 * them, run them and emit Hadoop metadata XML. main drives the order: parseCommand fills the
 * shared request, getConnection reads the system, user and password from it, and doProcess fills
 * the shared response. Execution and generateMetadataXML then read both parcels, so parseCommand
 * must succeed before any of them run. The process exits 0 on success, 3 on a parse error and 1 on
 * any later failure.
 */
package com.ebay.singularity.bridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * One instance holds the parsed options and the request/response pair for a single run; every
 * method reads or writes those fields rather than passing values around.
 */
public class BridgeTool 
{ 
    public static final boolean generalUse = true;
    /**
     * A string, not an int, because it is stored directly as the sock_timeout request parameter;
     * used when the option is absent, negative or not a number.
     */
    public static final String defaultSocketTimeout = "120";
    /**
     * Built once per instance so printHelp and parseCommand describe and accept exactly the same
     * option set.
     */
    private Options options = constructOptions();
    /**
     * Filled only by parseCommand; getConnection, main and generateMetadataXML read parameters
     * from it afterwards.
     */
    private RequestParcel request = new RequestParcel();
    /**
     * Populated by GenerateSqlAndQueryband.doProcess; main reads the error code, query band and
     * SQL from it.
     */
    private ResponseParcel response = new ResponseParcel();
    /**
     * Reads only the first line of a classpath resource during construction, so the resource must
     * be packaged with the tool or creating a BridgeTool fails.
     */
    private String builtDateStr = new java.util.Scanner(BridgeTool.class.getResourceAsStream("/built-timestamp.txt")).nextLine();
    
    /**
     * Main program. 
     * 
     */
    public static void main( String[] args )
    {
        // Constructing the tool also builds the options and reads the build timestamp, both of
        // which printHelp needs.
        BridgeTool btool = new BridgeTool();

        // print help if nothing specified
        if (args.length == 0) {
            btool.printHelp();
            System.exit(0);
        }

        // parseCommand returns 0 to continue, 1 after printing help and 3 on a parse error; 3 is
        // passed through as the exit code.
        int status = btool.parseCommand(args);  // parse command line options
        if (status == 1) {
            // viewed help already.  all done.
            System.exit(0);
        } else if (status != 0) {
            // had errors parsing command line.  all done.
            System.exit(status);
        }
        
        GenerateSqlAndQueryband    bridge = new GenerateSqlAndQueryband(); 
        Connection connect = null;
        
        try {
            // The connection depends on teradata_system, user and password set during parsing; any
            // failure, including a missing driver class, exits with 1 before SQL is generated.
            connect = btool.getConnection();
        } catch (Exception e) {
            System.err.println("Unable to get Teradata connection.\n" + e.getMessage());
            System.exit(1);
        }

        // Call basic bridge process
        try {
            // doProcess reads the request and writes its results into the response; an exception
            // here exits with 1, while a non-zero error code is handled by the check below.
            bridge.doProcess(btool.request, connect, btool.response);
        } catch (Exception e) {
            System.err.println("Unable to generate queryband and sql.\n" + e.getMessage());
            System.exit(1);
        }
        

        // obtain queryband and SQL from response
        if (btool.response.getErrorCode()!=0) System.exit(1) ;
        // Reached only when the response reports error code 0.
        String queryband = btool.response.getQueryBand();
        String sql = btool.response.getSQL();
        
        System.out.println ("/* queryband */");
        System.out.println (queryband) ;
        System.out.println ("/* sql */");
        System.out.println (sql+"\n");
        
        // if a log file was specified, write queryband and SQL to the file, overwriting
        // any existing content
        if (btool.request.getParameter("log")!=null) {
            try {
                String lFname = btool.request.getParameter("log");
                System.out.println ("/* Write queryband and sql to this file: " + lFname + " */");
                // FileWriter without the append flag truncates the file, so each run's log begins
                // with this query band and SQL; the later writes to the same file append.
                FileWriter fStream = new FileWriter(new File(lFname));
                fStream.write("\n");
                fStream.write("/* queryband */" + "\n");
                fStream.write(queryband);
                fStream.write("\n");
                fStream.write("/* sql */" + "\n");
                fStream.write(sql);
                fStream.close();
            } catch (IOException io) {
                io.printStackTrace();
            }
        }  
        
        // Gates metadata generation and decides the final exit status; it turns false if SQL
        // execution or metadata generation fails.
        boolean success = true;
               
        //If the execute option was requested, run the SQL
        if (success && btool.request.getParameter("execute")!=null) {
            Statement   stmt    = null;
            ResultSet   rslt    = null;
            try {
                System.out.println ("/*--- Execute the queryband   ---*/");
                stmt = connect.createStatement();
                // The query band runs first, on the same statement and connection as the SQL that
                // follows.
                stmt.execute(queryband);
                System.out.println ("/*--- Execute the sql   ---*/");
                // The returned rows are not read; the result set is closed immediately, so only
                // the statement's effect on the database matters.
                rslt = stmt.executeQuery(sql);            
                rslt.close();
                stmt.close();
                // parseCommand always sets type to EXPORT or IMPORT, so these comparisons never
                // see a missing value.
                if (btool.request.getParameter("type").compareTo("IMPORT")==0)
                    System.out.println ("/*--- Sucessfully copied data from hadoop to teradata.   Target table:   " + btool.request.getParameter("tableName") + "   ---*/");
                if (btool.request.getParameter("type").compareTo("EXPORT")==0)
                    System.out.println ("/*--- Sucessfully copied data from teradata to hadoop.   TargetDataPath:   " + btool.request.getParameter("dataPath") + "   ---*/");

            } catch (SQLException sq) {
                System.err.println("Unable to execute sql. ");
                sq.printStackTrace();
                success = false;
                if (btool.request.getParameter("log")!=null) {
                    try {
                        String lFname = btool.request.getParameter("log");
                        // The SQL error is appended after the query band and SQL written earlier,
                        // with a dashed separator line.
                        FileWriter fStream = new FileWriter(new File(lFname),true);       // true causes append
                        fStream.write(sq.getMessage());
                        fStream.write("\n----------\n");
                        fStream.close();
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                }
            } finally {
                // The statement and result set may already be closed on the success path;
                // exceptions from closing again are ignored.
                try { rslt.close(); } catch (Exception e) { };
                try { stmt.close(); } catch (Exception e) { };
            }
        }             

        // Generate Metadata XML when you export.
        if (success && btool.request.getParameter("type").compareTo("EXPORT")==0 && btool.request.getParameter("generateMetadata").compareTo("true")==0) {
            // Runs only when execution, if requested, succeeded, the type is EXPORT and
            // generateMetadata is "true". parseCommand always sets generateMetadata, to "false"
            // when it does not apply.
            try {
                System.out.println ("/* Generating Hadoop Metadata */");
                // Uses the same connection as execution, so the connection stays open until after
                // this step.
                String metadataXml = btool.generateMetadataXML(connect);
                System.out.println ("/* Metadata XML : */");
                System.out.println (metadataXml);
                if (btool.request.getParameter("log")!=null) {
                    try {
                        String lFname = btool.request.getParameter("log");
                        FileWriter fStream = new FileWriter(new File(lFname),true);       // true causes append
                        fStream.write("/*Metadata XML :*/\n");
                        fStream.write(metadataXml);
                        fStream.write("\n");
                        fStream.close();
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                }
            } catch (SQLException e) {
                System.err.println("Unable to get DDL. ");
                e.printStackTrace();
                success = false;
            }
        }
        
        try {
        	// Commit and close failures are only printed and do not change the exit status.
        	connect.commit();
            connect.close();
        } catch (Exception e){
        	e.printStackTrace();
        }
        // Exit 1 if execution or metadata generation failed, otherwise 0.
        System.exit(success ? 0 : 1);
    }
    

    
    /**
     * Prints a banner with the build timestamp read at construction, then the commons-cli usage
     * wrapped at 100 columns, listing every option from constructOptions.
     */
    public void printHelp() {
        System.out.println("\nTeradata-Hadoop Bridge Utility ");
        System.out.println("   - Example Corp. 2014, All rights Reserved. ");
        System.out.println("   - Built timestamp: " + builtDateStr);
        System.out.println("   - Created by Bridge team (bridge-team@corp.example). \n");
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(100, "java -jar sqlBridge.jar -s vivaldi -d <databaseName> -t <tableName> -u <user> -p <password> -dp <dataPath on Ares> ", "arguments:", options, "   =====   End of Help   =====");
    }
    
    /**
     * @return the command line options understood by this tool
     */
    @SuppressWarnings("static-access")
    public Options constructOptions() {
        // Each option has a short and a long name; parseCommand queries them by long name, and the
        // third argument marks whether a value follows.
        Options opts = new Options();
        
        
        //--------------------- Help & user APIs 
        opts.addOption("h","help",false,"print help");
        // A flag without a value; parseCommand records it as execute=true.
        opts.addOption("ex","execute",false,
                "If specify this, it will also execute the sql to move data.");
        opts.addOption("l","log",true,"log file name");
        opts.addOption("u","user",true,"[ Must ]teradata user name");
        opts.addOption("p","password",true,"[ Must ]teradata password");
        opts.addOption("d","db",true,"[ Must ]database name");
        opts.addOption("t","tbl",true,"[ Must ]table name");
        opts.addOption("s","teradata_system",true,
                "[ Must ]What system the export will come from? Choose 'vivaldi', 'davinci', 'hopper', "
                + "'oscar', 'oscar2', 'bach', 'mozart', 'martini', 'sandcat2', 'sandcat3','gatoloco'");
        opts.addOption("st","sock_timeout",true,
                "Socket timeout. Unit: seconds. default : '120'");
        opts.addOption("an","avroSchemaName",true,
                "Avro Schema Name used during EXPORT to Hdfs Avro file. default : 'bridgeRecord'");
        opts.addOption("as","avroSchemaNamespace",true,
                "Avro Schema Namespace used during EXPORT to Hdfs Avro file. default : 'com.ebay.singularity.bridge'");
        opts.addOption("ap","avroSchemaPath",true,
                "Avro Schema Path used during EXPORT to Hdfs Avro file, and it will override avroSchemaName and avroSchemaNamespace. When used during IMPORT, the schema needs to match with Teradata table structure.");
        opts.addOption("el","fileErrorLimit",true,
                "Number of row errors or percentage of errors are acceptable per file.");
        opts.addOption("fi","failOnNoImportFiles",true,
                "When no files found during IMPORT with the specified datapath return an error to user. default:'true'");
        opts.addOption("sq","selectSQL",true,
                "This SQL should return the data data you want to move to Hadoop (overrides database.table)");
        opts.addOption("sqf","selectSQLfile",true,
                "The file which stores SQL statement that you want to move data to Hadoop (overrides database.table, overrides selectSQL)");

        
        opts.addOption("ed","export_destination",true,
                "What should be used to address remote system storage type? Choose "
                + "'hdfs_text_file','hdfs_gzip_text_file','hdfs_sequence_file', 'hdfs_avro_text_file'. default : "+
                "'hdfs_text_file'");
        
        opts.addOption("z","sequence_file_compression",true,
                "What type of compression to use for sequence files? Choose "
                + "'NONE','RECORD','BLOCK'. default : "+
                "'NONE'");
        opts.addOption("zc","compression_codec",true,
                "What compression codec to use for sequence files? Choose "
                		+ "'lzo','gzip'. default : lzo");
        
        opts.addOption("hs","hadoop_system",true,
                "What Hadoop system the export will go to (if using hdfs) ? Choose "
                		+ "'ares','apollo','hercules','artemis'. default: ares");
                
        // The "[ Must ]" markers are only help text; parseCommand enforces the required options by
        // throwing ParseException.
        opts.addOption("dp","dataPath",true,
                "[ Must ]This would be the path to the base filename to store your data on local file system or hadoop (suffixes will be added when export executed)");  
        opts.addOption("dc","delimiterCharacter",true,
                "This would be the string or character you specified to delimit columns within a row (default : |)");
        opts.addOption("dx","delimiterCharacterCode",true,
                "This would be numeric character code you specified to delimit columns within a row (overrides delimiterCharacter and default : 124)");
        opts.addOption("nc","nullCharacter",true,
                "This would be the string or character you specified to indicate a NULL (default : '')");
        opts.addOption("nx","nullCharacterCode",true,
                "This would be numeric character code you specified to indicate a NULL(overrides nullCharacter and default : 63)");
        
        //option used to decide if load to teradata or export to hadoop
        opts.addOption("ot","type",true, 
        		"EXPORT (Copy data from Teradata to Hadoop) or IMPORT(Copy data from Hadoop to Teradata). default: EXPORT");       
        
        //option used to decide if generate metadata during export or not
        opts.addOption("gm","generateMetadata",true,
        		"Generate Hadoop Metadata during EXPORT. default: false"); 
        
        //option used to control whether allow more columns than defined in table during IMPORT 
        opts.addOption("tc","ignoreTrailingColumns",true,
        		"Ignore trailing columns during IMPORT. default: false"); 
        
        //option used to control whether to delete empty export files
        opts.addOption("de","deleteEmptyExportFiles",true,
        		"Delete empty export files. default: false"); 
        
        // The returned set is what GnuParser accepts; any option outside it makes parsing fail.
        return opts;
    }
    
    /**
     * Populate map with command values
     * @param args is a list of arguments passed via command line
     * @return 0 if execution should proceed, 1 if help was shown, 3 on a parse error
     *     
     */
    @SuppressWarnings("static-access")
    private int parseCommand(String[] args) {
        
        // GnuParser throws ParseException for unknown options or missing values, which ends up as
        // status 3 in the catch below.
        CommandLineParser parser = new GnuParser();
        CommandLine line;
        try {

            line = parser.parse(options, args);

            // Parse for help
                        
            if (line.hasOption("help")) {
                // Help wins over everything else: no other option is validated when it is present.
                printHelp();
                return 1;
            }     
                 
            
            // Process command parameters
            //

            // Required command parameters
            
            if (!line.hasOption("teradata_system"))
                throw new ParseException("teradata_system name must be given");
            // Lowercased before validation, so "VIVALDI" is accepted and stored as "vivaldi";
            // getConnection builds the host name from this value.
            String targetTD = line.getOptionValue("teradata_system").toLowerCase();
            checkIsAllowed("teradata_system", targetTD,
                    "vivaldi","davinci","hopper","oscar","oscar2","bach","mozart","martini","sandcat2","sandcat3","gatoloco",
                    "vultan","mongo3");
            request.setParameter("teradata_system", targetTD);
            
            //process type of this operation --Import(from Hdfs to Teradata) or Export(from Teradata to Hdfs)
            if (line.hasOption("type")){
                // Uppercased so "import" is accepted as "IMPORT"; without the option the type
                // defaults to EXPORT.
                String type = line.getOptionValue("type").toUpperCase();
                checkIsAllowed("type", type, "EXPORT", "IMPORT");
                request.setParameter("type", type);
            }
            else
                request.setParameter("type", "EXPORT"); //default is Export(from Teradata to Hdfs)
            
            
            // For EXPORT, selectSQL takes precedence over selectSQLfile, and either one replaces
            // db/tbl. IMPORT always needs db and tbl. Every semicolon is removed, e.g. "select a
            // from t;" becomes "select a from t".
            if ((request.getParameter("type").compareTo("EXPORT")==0) && (line.hasOption("selectSQL"))) { //selectSQL option only works when Export
                String selectSql = line.getOptionValue("selectSQL").replace(";","");
                request.setParameter("selectSQL", selectSql);             
            }
            
            else if ((request.getParameter("type").compareTo("EXPORT")==0) && (line.hasOption("selectSQLfile"))){ //selectSQLfile option only works when Export
                // Joins the file's lines with single spaces, trims, and drops one trailing
                // semicolon. For example "SELECT a\nFROM t;\n" becomes "SELECT a FROM t". A read
                // error is only printed, and parsing continues without selectSQL.
                String fName = line.getOptionValue("selectSQLfile");
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(fName));
                    StringBuilder sb = new StringBuilder();
                    String line1 = br.readLine();
                    while (line1 != null) {
                        sb.append(line1);
                        sb.append(" ");
                        line1 = br.readLine();
                    }
                    String selectSql = sb.toString().trim();
                    if (selectSql.endsWith(";"))
                        selectSql = selectSql.substring(0,selectSql.lastIndexOf(";"));
                    request.setParameter("selectSQL",selectSql);             
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Close exceptions are ignored, including when the reader was never opened.
                    try { br.close(); } catch (Exception e) {};
                    br=null;
                }
            }
            else {
                if (!line.hasOption("db"))
                    throw new ParseException("database name must be given");
                // Only tbl is uppercased; tableName keeps the original case of both parts, so "-d
                // Db -t tab" gives tbl "TAB" and tableName "Db.tab".
                request.setParameter("db", line.getOptionValue("db"));
                if (!line.hasOption("tbl"))
                    throw new ParseException("table name must be given");
                request.setParameter("tbl", line.getOptionValue("tbl").toUpperCase());
                request.setParameter("tableName", line.getOptionValue("db") + "." + line.getOptionValue("tbl"));
            }
            
            // user and password are required for both types because getConnection needs them.
            if (!line.hasOption("user"))
                throw new ParseException("user name must be given");
            request.setParameter("user", line.getOptionValue("user"));

            if (!line.hasOption("password"))
                throw new ParseException("password must be given");
            request.setParameter("password", line.getOptionValue("password"));

            if (line.hasOption("ru")) request.setParameter("ru", line.getOptionValue("ru"));

            if (!line.hasOption("dataPath"))
                throw new ParseException("dataPath must be given");
            // dataPath is required for both IMPORT and EXPORT.
            request.setParameter("dataPath", line.getOptionValue("dataPath"));
                        
            // If execute option is set, then parse and execute the DDL           
            if (line.hasOption("execute"))          request.setParameter("execute",          "true");
            // The log path is stored as given; main overwrites the file and then appends to it.
            if (line.hasOption("log"))              request.setParameter("log",         line.getOptionValue("log"));
            
            
            
            // The remaining are optional command parameters
            if (line.hasOption("export_destination")) {
                // Matched case-sensitively against lowercase names; defaults to hdfs_text_file,
                // and the value is stored for IMPORT as well.
                String expdest = line.getOptionValue("export_destination");
                checkIsAllowed("export_destination", expdest, "hdfs_text_file","hdfs_gzip_text_file","hdfs_sequence_file", "hdfs_avro_text_file");
                request.setParameter("export_destination", expdest);            
            } else {
                request.setParameter("export_destination", "hdfs_text_file");
            }
            
            if (line.hasOption("sequence_file_compression")) {
                String comp = line.getOptionValue("sequence_file_compression");
                // Values must already be uppercase, since checkIsAllowed compares exactly; default
                // "NONE".
                checkIsAllowed("sequence_file_compression", comp, "NONE","RECORD","BLOCK");
                request.setParameter("sequence_file_compression", comp);
            }  else
                request.setParameter("sequence_file_compression", "NONE");
            
            if (line.hasOption("compression_codec")) {
                String codec = line.getOptionValue("compression_codec");
                // Must be exactly "lzo" or "gzip"; defaults to "lzo" even when no compression is
                // used.
                checkIsAllowed("compression_codec", codec, "lzo","gzip");
                request.setParameter("compression_codec", codec);
            }  else
                request.setParameter("compression_codec", "lzo");
                
            if (line.hasOption("hadoop_system")) {
                // Lowercased first, and accepts more names than the help text lists; default
                // "ares".
                String hdpSys = line.getOptionValue("hadoop_system").toLowerCase();
                    checkIsAllowed("hadoop_system", hdpSys, 
                            "ares","apollo","artemis","nox","test_ares","test_apollo","test_artemis","hercules");
                    request.setParameter("hadoop_system", hdpSys);
            } else
                request.setParameter("hadoop_system", "ares");
            
            // Always set to "1"; no option changes it.
            request.setParameter("childThreadCount","1");
            
            // Delimiter and null settings are stored raw; generateMetadataXML decides between a
            // code and a character.
            if (line.hasOption("delimiterCharacter"))
                request.setParameter("delimiterCharacter", line.getOptionValue("delimiterCharacter"));
            if (line.hasOption("delimiterCharacterCode"))
                request.setParameter("delimiterCharacterCode", line.getOptionValue("delimiterCharacterCode"));
            if (line.hasOption("nullCharacter"))
                request.setParameter("nullCharacter", line.getOptionValue("nullCharacter"));
            if (line.hasOption("nullCharacterCode"))
                request.setParameter("nullCharacterCode", line.getOptionValue("nullCharacterCode"));
            if (line.hasOption("sock_timeout")) {
                // Any non-negative integer is kept, "0" included; "-5" or "abc" become "120". The
                // original string, not the parsed int, is stored.
                String stimeout = line.getOptionValue("sock_timeout");
                try {
                    int timeoutval = Integer.parseInt(stimeout);
                    if (timeoutval < 0) stimeout = defaultSocketTimeout;
                } catch (NumberFormatException e) {
                    stimeout = defaultSocketTimeout;
                }
                request.setParameter("sock_timeout", stimeout);
            } else
                request.setParameter("sock_timeout", defaultSocketTimeout);
 
            if (line.hasOption("deleteEmptyExportFiles")){
                // Any value other than a case-insensitive "true" is stored as "false" without
                // raising an error; nothing is stored if the option is absent.
                if (line.getOptionValue("deleteEmptyExportFiles").compareToIgnoreCase("TRUE")==0)
                    request.setParameter("deleteEmptyExportFiles", "true");
                else
                    request.setParameter("deleteEmptyExportFiles", "false");
            }
            
            //generate metadata when you export
            if (((request.getParameter("type")).compareTo("EXPORT") == 0) && (line.hasOption("generateMetadata"))) {
                // Only EXPORT honours this option; otherwise the parameter is forced to "false",
                // so main's comparison always has a value.
                String generateMetadata = line.getOptionValue("generateMetadata").toLowerCase();
                checkIsAllowed("generateMetadata", generateMetadata, "true", "false");
                request.setParameter("generateMetadata", generateMetadata);
            } else
                request.setParameter("generateMetadata", "false");
            
            // avroSchemaName, avroSchemaNamespace, avroSchemaPath are only valid for export_destination = hdfs_avro_text_file
            if (request.getParameter("type").compareTo("EXPORT") == 0 && request.getParameter("export_destination").compareTo("hdfs_avro_text_file")==0 && line.hasOption("avroSchemaName")) {
        			// The three Avro schema options are kept only for EXPORT with
        			// hdfs_avro_text_file; in any other combination they are dropped silently.
        			String aSchemaName = line.getOptionValue("avroSchemaName");
        	        request.setParameter("avroSchemaName", aSchemaName);
            }
            if (request.getParameter("type").compareTo("EXPORT") == 0 && request.getParameter("export_destination").compareTo("hdfs_avro_text_file")==0 && line.hasOption("avroSchemaNamespace")) {
        			String aSchemaNamespace = line.getOptionValue("avroSchemaNamespace");
        	        request.setParameter("avroSchemaNamespace", aSchemaNamespace);
            }
            if (request.getParameter("type").compareTo("EXPORT") == 0 && request.getParameter("export_destination").compareTo("hdfs_avro_text_file")==0 && line.hasOption("avroSchemaPath")) {
            		String aSchemaPath = line.getOptionValue("avroSchemaPath");
            		request.setParameter("avroSchemaPath", aSchemaPath);
            }        
            // avroSchemaPath is only valid for export_destination = hdfs_avro_text_file during import
            if (request.getParameter("type").compareTo("IMPORT") == 0 && request.getParameter("export_destination").compareTo("hdfs_avro_text_file")==0 && line.hasOption("avroSchemaPath")) {
            		// For IMPORT only the schema path is kept, and only when export_destination is
            		// hdfs_avro_text_file.
            		String aSchemaPath = line.getOptionValue("avroSchemaPath");
            		request.setParameter("avroSchemaPath", aSchemaPath);
            }
            
            // Trimmed but otherwise unchecked; applies only to IMPORT.
            if (request.getParameter("type").compareTo("IMPORT") == 0 && line.hasOption("fileErrorLimit")) {
            		String fileErrorLimit = line.getOptionValue("fileErrorLimit").trim();
            		request.setParameter("fileErrorLimit", fileErrorLimit);
            }
            
            if (request.getParameter("type").compareTo("IMPORT") == 0 && line.hasOption("failOnNoImportFiles")) {
				String failOnNoImport = line.getOptionValue("failOnNoImportFiles").toLowerCase();
				checkIsAllowed("failOnNoImportFiles", failOnNoImport, "true", "false");
				request.setParameter("failOnNoImportFiles", failOnNoImport);
			}
            
            if (request.getParameter("type").compareTo("IMPORT") == 0 && line.hasOption("ignoreTrailingColumns")) {
                String ignoreTrailing = line.getOptionValue("ignoreTrailingColumns").toLowerCase();
                checkIsAllowed("ignoreTrailingColumns", ignoreTrailing, "true", "false");
                request.setParameter("ignoreTrailingColumns", ignoreTrailing);
            }
            
            
            
            // Both values are already lowercase here; this combination is rejected like any other
            // parse error.
            if (request.getParameter("hadoop_system").compareToIgnoreCase("nox")==0 &&
                    request.getParameter("teradata_system").compareToIgnoreCase("oscar")==0)
                throw new ParseException ("Not supporting transfer between nox and oscar");
                
            // All required parameters are set and every enumerated value has passed
            // checkIsAllowed.
            return 0;
            
        } catch (ParseException e) {
            System.err.println( "Encountered exception while parsing : " + e.getMessage() );
            // Status 3 goes straight to System.exit in main, so the shell sees 3.
            return 3;
        }        
    }
    

    /**
     * Exact, case-sensitive membership test against the varargs list; callers normalise case first
     * where they want case-insensitive input.
     */
    private void checkIsAllowed(String item, String parm, String ... allows) throws ParseException {
        if (!Arrays.asList(allows).contains(parm)) 
            throw new ParseException(item + " cannnot be " + parm);        
    }
    

    // Open jdbc connection
    private Connection getConnection() throws Exception {
        // Builds a URL from the validated teradata_system name and passes user and password
        // separately rather than in the URL.
        Connection  connect = null;
        StringBuilder   conUrl = new StringBuilder();
        // Loads the Teradata JDBC driver class so DriverManager can find it; if the driver jar is
        // absent this throws, and main exits with 1.
        Class.forName ("com.teradata.jdbc.TeraDriver");
        String target = request.getParameter("teradata_system");
        
        // Create the connection URL
        conUrl.append("jdbc:teradata://").append(target).append(".vip.corp.example/");
        // Options after the slash are comma-separated: TERA transaction mode and UTF8 character
        // set.
        conUrl.append("tmode=TERA,charset=UTF8");
        connect = DriverManager.getConnection (conUrl.toString(),request.getParameter("user"),request.getParameter("password"));
        // Auto-commit is on, so the query band and the SQL each take effect as soon as they run.
        connect.setAutoCommit(true);  
        return connect;
    }
    
    /**
     * Builds the metadata document by string concatenation. Header, storage and key come from
     * request parameters, and the field list comes from JDBC metadata of the table or the select
     * SQL, read through the same connection main used.
     */
    private String generateMetadataXML(Connection connect) throws SQLException {
        StringBuilder xmlStr = new StringBuilder();
        xmlStr.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n");
        xmlStr.append("<HadoopMetadata xmlns=\"http://www.corp.example/hadoop/metadata\"").append("\n");
        xmlStr.append("                xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"").append("\n");
        xmlStr.append("                xsi:schemaLocation=\"http://www.corp.example/hadoop/metadata ../xsd/HadoopMetadata.xsd\">").append("\n");
        // tbl is absent only on the selectSQL path, so the table is named SQLVIEW there.
        if (request.getParameter("tbl")==null)
        	xmlStr.append("  <table name=\"").append("SQLVIEW").append("\" dataSource=\"teradata\" version=\"1\">").append("\n");
        else
        	xmlStr.append("  <table name=\"").append(request.getParameter("tbl").toUpperCase()).append("\" dataSource=\"teradata\" version=\"1\">").append("\n");
        xmlStr.append("    <storage fileFormat=\"");
        // For sequence files, NONE writes compression="NONE"; otherwise codec and level both
        // appear, e.g. BLOCK with gzip gives compression="gzip" compressionLevel="BLOCK". Every
        // other destination, including gzip text and Avro, is written as text.
        if (request.getParameter("export_destination").compareTo("hdfs_sequence_file")==0) {
            xmlStr.append("sequence\"");
            if (request.getParameter("sequence_file_compression").compareTo("NONE")==0) {
                xmlStr.append(" compression=\"NONE\"");
            } else {
                xmlStr.append(" compression=\"" + request.getParameter("compression_codec") + "\"");
                xmlStr.append(" compressionLevel=\"" + request.getParameter("sequence_file_compression") + "\"");
            }
        }
        else
            xmlStr.append("text\"");
        // Assuming new line delimiter
        xmlStr.append("\n");
        // The backslash is escaped in Java, so the XML holds the two characters \n.
        xmlStr.append("              recordDelimiter=\"\\n\"/>\n");
        xmlStr.append("    <key type=\"string\" delimiter=\"#\" fieldDelimiter=\"_\">\n");
        // A rowIndex key element is written only for sequence files.
        if (request.getParameter("export_destination").compareTo("hdfs_sequence_file")==0)
            xmlStr.append("      <rowIndex/>\n");
        xmlStr.append("    </key>\n");
        //determine the correct delimiter
        String delimiterCharacter = request.getParameter("delimiterCharacter");
        String delimiterCharacterCode = request.getParameter("delimiterCharacterCode");
        String nullCharacter = request.getParameter("nullCharacter");
        String nullCharacterCode = request.getParameter("nullCharacterCode");
        Statement   stmt = null;
        ResultSet   help = null;
        PreparedStatement prs = null;
        ResultSetMetaData rsmd = null;
        int countcolumn = 0;
        String sql = null;
        // Defaults used when neither the code nor the character option was given: 124 for the
        // field delimiter and 63 for null.
        String delimiter = "124";
        String nullval = "63";
        // A numeric code beats a character. A single character becomes its decimal code, e.g. ","
        // gives "44" and "|" gives "124". A longer string such as "||" is used unchanged.
        if (delimiterCharacterCode!=null && delimiterCharacterCode.length()!=0) {
            delimiter = delimiterCharacterCode;
        } else if (delimiterCharacter!=null && delimiterCharacter.length()!=0) {
            if (delimiterCharacter.length()==1) {
                delimiter = Integer.toString(delimiterCharacter.charAt(0));
            } else {
                // If specified character is not of length 1, use the string as given.
                delimiter = delimiterCharacter;
            }
        }
        // The delimiter is prefixed with a backslash, e.g. fieldDelimiter="\124" by default.
        xmlStr.append("    <value type=\"string\" fieldDelimiter=\"\\" + delimiter + "\" ");
        if (nullCharacterCode!=null && nullCharacterCode.length()!=0) {
            nullval = nullCharacterCode;
        } else if (nullCharacter!=null && nullCharacter.length()!=0) {
            if (nullCharacter.length()==1) {
                nullval = Integer.toString(nullCharacter.charAt(0));
            } else {
                // If specified character is not of length 1, use the string as given.
                nullval = nullCharacter;
            }
        }
        // Unlike fieldDelimiter, the null value gets no backslash prefix.
        xmlStr.append("nullDelimiter=\"" + nullval + "\">").append("\n");
        // generate metadata column based on sql or table name
        stmt = connect.createStatement();
        
        String selectSql = request.getParameter("selectSQL");
        
        // if select statement is not specified, then get table name.
        if (selectSql == null) {
        
        	// tableName is set on the db/tbl path; "help table" returns one row per column in
        	// definition order, with the name in column 1.
        	String tableName = request.getParameter("tableName");
            help = stmt.executeQuery("help table "+ tableName);           
            
            //Get all the columns
            List<String> colNames = new LinkedList<String>();
            while (help.next())
                colNames.add(help.getString(1).trim().toUpperCase());  
            
            //Get the corresponding sql
            sql = "SELECT * FROM "+ tableName;
            // Prepared only to read result metadata; the SELECT is never executed.
            prs = connect.prepareStatement(sql);
            rsmd = prs.getMetaData();
            countcolumn = rsmd.getColumnCount();
            
            // Maps each uppercase column name to its field element. The loop below then emits them
            // in "help table" order, so names from both sources must match after trim and
            // uppercase.
            Map<String, String> curValue= new HashMap<String, String>();
            for (int i = 1; i <= countcolumn; i++) {
                StringBuilder line = new StringBuilder();
                line.append("      <field name=\"" + rsmd.getColumnName(i).toUpperCase() +"\"");
                line.append(" type=\"" + ResultSetMetaDataConversion.getHadoopType(rsmd, i) +"\"");
                line.append(" sourceType=\"" + ResultSetMetaDataConversion.getSourceType(rsmd, i) + "\"");
                // JDBC reports 0 (columnNoNulls) for non-nullable columns; nullable or unknown
                // columns omit the attribute.
                if (rsmd.isNullable(i) == 0)
                    line.append(" isNullable=\"false\"");
                line.append("/>\n");
                curValue.put(rsmd.getColumnName(i).toUpperCase(), line.toString());
            }         
            // Put the column definitions in metadata XML in the order of table defintion
            for(String columnName : colNames) {
                xmlStr.append(curValue.get(columnName));
            }
        } 
        else {        	
        	// select statement is specified.   
	        prs = connect.prepareStatement(selectSql);
	        // Metadata of the prepared select; fields are emitted in select-list order, without a
	        // "help table" lookup.
	        rsmd = prs.getMetaData();
	        countcolumn = rsmd.getColumnCount();
	        for (int i = 1; i <= countcolumn; i++) {
                StringBuilder line = new StringBuilder();
                line.append("      <field name=\"" + rsmd.getColumnName(i).toUpperCase() +"\"");
                line.append(" type=\"" + ResultSetMetaDataConversion.getHadoopType(rsmd, i) +"\"");
                line.append(" sourceType=\"" + ResultSetMetaDataConversion.getSourceType(rsmd, i) + "\"");
                if (rsmd.isNullable(i) == 0)
                    line.append(" isNullable=\"false\"");
                line.append("/>\n");
      			xmlStr.append(line.toString());
	        }  
        }
        
        // Both branches set prs, so it is always non-null when closed here.
        prs.close();              
        xmlStr.append("    </value>\n");
        xmlStr.append("  </table>\n");
        xmlStr.append("</HadoopMetadata>\n");
        
        // The same string is printed and, when a log file is set, appended to it by main.
        return xmlStr.toString();
    }

}
