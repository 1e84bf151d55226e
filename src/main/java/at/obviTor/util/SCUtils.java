/*
 * Static helpers that convert between BCD, hex and byte arrays, check and describe X.509
 * certificates, and reshape raw ECDSA signatures for the IAIK library. The class keeps no state of
 * its own. Methods work from their arguments, apart from the Log singleton used for tracing and
 * the LangRes bundle that supplies the labels in getCertData. getCertData calls toHex for key
 * identifiers and getCertificateFingerPrints for digests. createIAIKSignatureFormat relies on
 * getECDSAKeyLen, cut and concat to split and pad r and s before passing them on.
 */
package at.obviTor.util;

import at.obviTor.locale.LangRes;

import iaik.asn1.ObjectID;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.util.SignatureFormater;
import iaik.utils.RFC2253NameParser;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.qualified.structures.QCStatement;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * This class provides utility fucntions for ECDSA, X.509 certificates
 *
 */

public class SCUtils {
    /**
     * Packs a decimal string two digits per byte, high nibble first, so "1234" gives {0x12, 0x34}.
     * Each pair is read with Integer.valueOf in base 16, which maps each digit character straight
     * to its nibble value. Null or non-digit input becomes an empty string before padding. That
     * leaves an even length of zero, so the method returns a zero-length array rather than
     * throwing.
     */
    public static byte[] BCD_Encode(String value) {

        // Anything other than a plain run of decimal digits becomes an empty string and yields an
        // empty array.
        if (value == null || !value.matches("[0-9]+")) {
            value = "";
        }
        // pad odd length with a filler nibble
        if ((value.length() % 2) != 0) {
            // The filler F becomes the low nibble of the last byte. "123" becomes "123F" and
            // encodes to {0x12, 0x3F}, which bcdToString reverses by dropping the trailing F.
            value = value + "F";
        }
        byte bufValue[] = new byte[(value.length() / 2)];
        int beginIdx = 0;
        int endIdx = 2;

        // i indexes the output byte while beginIdx and endIdx walk the string in steps of two.
        // After padding the length is even, so the loop ends exactly when every byte has been
        // filled.
        for (int i = 0; endIdx <= value.length(); i++) {
            bufValue[i] = Integer.valueOf(value.substring(beginIdx, endIdx), 16).byteValue();
            beginIdx = beginIdx + 2;
            endIdx = endIdx + 2;
        }
        return bufValue;
    }
    
    /**
     * Returns true only when the whole string parses as a signed long through the Long
     * constructor. "-42" and "+7" pass, while null, an empty string, blanks, decimals or values
     * beyond the long range throw and give false. Unlike BCD_Encode's digit-only check, a sign is
     * accepted here.
     */
    public static boolean isNumeric(String str) {
        try {
            Long l = new Long(str);
        }
        catch(Exception e) { return false; }
        return true;
    }
    
    /**
     * Returns the String representation of the input-byte array.
     * In BCD Format
     * e.g. {0x12,0x34} -> String: "1234"
     *
     * @param bcdStream the BCD-encoded byte-array
     * @return the representation
     */
    public static String bcdToString(byte[] bcdStream) {

       // Each input byte gives two nibbles, so size is twice the length. A null array throws
       // NullPointerException here. An empty array gives size 0, so the trailing-F check below is
       // skipped and an empty string is returned.
       int size = bcdStream.length*2;

       int[] iBcdStream = new int[size];
       char[] cBcdStream = new char[size];
       
       for (int i = 0; i<iBcdStream.length;i=i+2) {
          
//         MSB FIRST
           iBcdStream[i]   = (bcdStream[i/2] & 0xF0) >> 4;
           iBcdStream[i+1] =  bcdStream[i/2] & 0x0F;
       }
       
       for (int i = 0; i<iBcdStream.length;i++) {
           // Each nibble is mapped to the character 0x30 + nibble; a trailing filler nibble 0xF is
           // dropped below, so {0x12, 0x3F} gives "123".
           char c = (char) (iBcdStream[i] + 0x30);
           cBcdStream[i] = c;  
       }
       // Only a single final filler nibble is stripped. A 0xF nibble in any other position stays
       // and appears as the character '?'.
       if (size > 0 && iBcdStream[size - 1] == 0x0F) {
           return new String(cBcdStream, 0, size - 1);
       }
       return new String(cBcdStream);
    }
    
    /**
     * Prüft den übergebenen Zertkument auf sein Gültigkeitszeitraum
     *
     * @exception Exception wenn Zertdokument außerhalb des Gültigkeitszeitraums ist oder 
     * wenn die x509-Feldnahmen Gültigkeitszeitraum fehlt.
     */
    public static void checkCertValidity(X509Certificate cert, Date checkDate) throws java.security.cert.CertificateNotYetValidException,
                                                                              java.security.cert.CertificateExpiredException,
                                                                              Exception {
        // All three dates are cut to whole seconds first, so a check date that differs from a
        // bound only in milliseconds counts as equal to it. The null checks run after truncation,
        // which passes null through unchanged.
        Date buventTo   = getDateWithoutMillisec(cert.getNotAfter());
        Date buventFrom = getDateWithoutMillisec(cert.getNotBefore());
        Date bucheckDate = getDateWithoutMillisec(checkDate);

        if (buventFrom == null) {throw new java.security.cert.CertificateNotYetValidException("ValidNotBefore date not set in the presently certificate.");}
        if (buventTo   == null) {throw new java.security.cert.CertificateExpiredException("ValidNotAfter date not set in the presently certificate.");}
        if (bucheckDate == null) {throw new java.security.cert.CertificateNotYetValidException("ValidNotBefore date not set in the child certificate.");}
      
        // before and after are strict, so a check date exactly at notBefore or notAfter is
        // accepted. The not-yet-valid test runs first, and both exceptions carry empty messages.
        if (bucheckDate.before(buventFrom)) {throw new java.security.cert.CertificateNotYetValidException("");}
        if (bucheckDate.after(buventTo))    {throw new java.security.cert.CertificateExpiredException("");}    
    }
    
    /**
     * Parses an RFC2253 name string; returns the input unchanged if it cannot be parsed.
     * @param rfc2253name the RFC2253 name.
     */  
    public static String fromRFC2253String(String rfc2253name){
        try{
            if (rfc2253name==null){
                return null;
            } else {
               // The parsed name's getName result replaces the input. Any parser exception falls
               // back to the string as given, so callers get no signal that parsing failed.
               return new RFC2253NameParser(rfc2253name).parse().getName();
            }    
        }catch (Exception e){
            return rfc2253name;
        }    
    }
    
    /**
     * Diese Methode liefert die interessanteste Zertifikatsdaten zurück
     *
     * @param cert zu analysierendes Zertifikat
     */
    public static String getCertData(X509Certificate cert){
        // Builds a multi-line text in which each section starts with a label from the LangRes
        // bundle and ends with a blank line. The fixed fields come first and are not guarded, so a
        // missing bundle key or a null field throws out of the method. Each extension section
        // below sits in its own try block, so a missing or unreadable extension drops only that
        // section.
        Log log = Log.getInstance();
        log.write("class SCUtils: getCertData:", 2);
        ResourceBundle buResourceBundle;
        buResourceBundle = LangRes.getInstance().getBundle(); 
        String bucertData = "";
        // Serial
        bucertData = bucertData + buResourceBundle.getString("SCUtils_10") + cert.getSerialNumber() + "\n\n";   
        // SignatureAlgorithmName
        bucertData = bucertData + buResourceBundle.getString("SCUtils_20") + cert.getSigAlgName() + "\n\n"; 
        // Issuer                                
        bucertData = bucertData + buResourceBundle.getString("SCUtils_30") + cert.getIssuerDN().getName() + "\n\n"; 
        // Subject                                 
        bucertData = bucertData + buResourceBundle.getString("SCUtils_40") + cert.getSubjectDN().getName() + "\n\n";  
        // Validity dates are printed in GMT with the zone name appended, whatever the default time
        // zone is. getDateString, by contrast, uses the local zone.
        TimeZone utc = TimeZone.getTimeZone("GMT");
        DateFormat dat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss zz");
        dat.setTimeZone(utc);
         // NotBefore           
        bucertData = bucertData + buResourceBundle.getString("SCUtils_50") + dat.format(cert.getNotBefore()) + "\n\n";  
        // NotAfter
        bucertData = bucertData + buResourceBundle.getString("SCUtils_60") + dat.format(cert.getNotAfter()) + "\n\n";  
        //*******************************************************************************************************
        //*******************************************************************************************************
        //Get the Subject Key ID
        try{
            // If the extension is absent and getExtension yields null, the call on skid throws and
            // the empty catch skips this section, label included.
            SubjectKeyIdentifier skid = (SubjectKeyIdentifier)cert.getExtension(SubjectKeyIdentifier.oid);
            byte[] kid=skid.get();
            bucertData = bucertData + buResourceBundle.getString("SCUtils_70") + toHex(kid,true) + "\n\n";  
        } catch (Exception e){}
        //Get the Authority Key ID
        try{
            // Only the key identifier field is shown. If that field is null, toHex returns null
            // and the text "null" is appended.
            AuthorityKeyIdentifier akid = (AuthorityKeyIdentifier)cert.getExtension(AuthorityKeyIdentifier.oid);
            byte[] kid=akid.getKeyIdentifier();
            bucertData = bucertData + buResourceBundle.getString("SCUtils_80") + toHex(kid,true) + "\n\n";  
        } catch (Exception e){}
        
        try{
	    KeyUsage ku = (KeyUsage)cert.getExtension(KeyUsage.oid);
	    // Each set bit of the usage mask appends its own localized label, comma separated, in
	    // ascending bit order. Bits above 0x0100 are ignored. If no bit is set, the label is still
	    // written with an empty list after it.
	    int usages=ku.get();
	    String usageString="";
	        if((usages&0x0001)>0){
	            if(usageString.length()>0){usageString+=", ";}
	            usageString+=buResourceBundle.getString("SCUtils_90");}
	        if((usages&0x0002)>0){
	            if(usageString.length()>0){usageString+=", ";}
	            usageString+=buResourceBundle.getString("SCUtils_100");}
	        if((usages&0x0004)>0){
	            if(usageString.length()>0){usageString+=", ";}
	            usageString+=buResourceBundle.getString("SCUtils_110");}
	        if((usages&0x0008)>0){
	            if(usageString.length()>0){usageString+=", ";}
	            usageString+=buResourceBundle.getString("SCUtils_120");}
	        if((usages&0x0010)>0){
	            if(usageString.length()>0){usageString+=", ";}
	            usageString+=buResourceBundle.getString("SCUtils_130");}
	        if((usages&0x0020)>0){
	            if(usageString.length()>0){usageString+=", ";}
	            usageString+=buResourceBundle.getString("SCUtils_140");}
	        if((usages&0x0040)>0){
	            if(usageString.length()>0){usageString+=", ";}
	            usageString+=buResourceBundle.getString("SCUtils_150");}
	        if((usages&0x0080)>0){
	            if(usageString.length()>0){usageString+=", ";}
	            usageString+=buResourceBundle.getString("SCUtils_160");}
	        if((usages&0x0100)>0){
	            if(usageString.length()>0){usageString+=", ";}
	            usageString+=buResourceBundle.getString("SCUtils_170");}
	    bucertData = bucertData + buResourceBundle.getString("SCUtils_180") + usageString + "\n\n";  
        } catch (Exception e){}
        
        try{   
            // The table maps dotted OID strings to readable names and is rebuilt on every call.
            Hashtable purposeTable=new Hashtable();   
            purposeTable.put("2.16.840.1.113730.4.1", "Netscape Server Gated Cryptography");
            purposeTable.put("1.3.6.1.4.1.311.10.3.3", "Microsoft Server Gated Cryptography");
            purposeTable.put("1.3.6.1.5.5.8.2.2", "iKEIntermediate");
            purposeTable.put("1.3.6.1.5.5.7.3.9", "OCSPSigning");
            purposeTable.put("1.3.6.1.5.5.7.3.8", "Timestamping");
            purposeTable.put("1.3.6.1.5.5.7.3.7", "IP security user");
            purposeTable.put("1.3.6.1.5.5.7.3.6", "IP security tunel termination");
            purposeTable.put("1.3.6.1.5.5.7.3.5", "IP security end system");
            purposeTable.put("1.3.6.1.5.5.7.3.4", "E-mail protection");
            purposeTable.put("1.3.6.1.5.5.7.3.3", "Code signing");
            purposeTable.put("1.3.6.1.5.5.7.3.2", "TLS Web client authentication");
            purposeTable.put("1.3.6.1.5.5.7.3.1", "TLS Web server authentication");

            // extended key usage
            ExtendedKeyUsage eku = (ExtendedKeyUsage)cert.getExtension(new ObjectID("2.5.29.37"));
            if (eku !=null){
                ObjectID[] kpn= eku.getKeyPurposeIDs();
                String usageString="";
                    // Purposes keep the order in which the extension returns them and are joined
                    // by commas.
                    for (int i = 0; i < kpn.length; i++) {
                         // An OID that is not in the table is shown by its dotted value.
                         String keyPurpose=(String)purposeTable.get((String)kpn[i].getValue());
                         if (keyPurpose == null) {keyPurpose = (String)kpn[i].getValue();}
                            if(usageString.length()>0){usageString+=", ";}
                            usageString+=keyPurpose;
                    }
                    bucertData = bucertData + buResourceBundle.getString("SCUtils_190") + usageString + "\n\n";  
            }    
        } catch (Exception e) {}
        //*******************************************************************************************************
        //*******************************************************************************************************
        try{
            String OID_OCSP="1.3.6.1.5.5.7.48.1";
            String OID_CA_ISSUER="1.3.6.1.5.5.7.48.2";
            //Get the Authority Information Access Extension
            String authorityInformationAccessString="";
            // Only OCSP and CA-Issuer access descriptions are listed, each on its own line with
            // its OID and location. Other methods are skipped, so the section can carry a label
            // with nothing after it.
            AuthorityInfoAccess auia= (AuthorityInfoAccess)cert.getExtension(AuthorityInfoAccess.oid);
            if (auia !=null){
                Enumeration adn= auia.getAccessDescriptions();
                while(adn.hasMoreElements()){
                    AccessDescription ad=(AccessDescription)adn.nextElement();
                    //For all AccessDescriptions
                    ObjectID am=ad.getAccessMethod();
                    //Check OID and put corresponding string
                    if (am.equals(new ObjectID(OID_OCSP))){
                        authorityInformationAccessString += "OCSP (1.3.6.1.5.5.7.48.1): "+ ad.getAccessLocation().getName()+ "\n";
                    }else if (am.equals(new ObjectID(OID_CA_ISSUER))){
                        authorityInformationAccessString += "CA-Issuer (1.3.6.1.5.5.7.48.2): "+ ad.getAccessLocation().getName()+ "\n";
                    }
                }
                bucertData = bucertData + buResourceBundle.getString("SCUtils_200") + authorityInformationAccessString + "\n\n";  
            }    
        } catch (Exception e) {}
        //*******************************************************************************************************
        //*******************************************************************************************************
        try{
            //Get the Certificate Policies
            CertificatePolicies cp = (CertificatePolicies)cert.getExtension(CertificatePolicies.oid);
            if (cp !=null){
                // Policies, and the alternative names below, are shown in the library's toString
                // form without further parsing.
                bucertData = bucertData + buResourceBundle.getString("SCUtils_210") + cp.toString() + "\n\n";  
            }
        } catch (Exception e) {}
        //*******************************************************************************************************
        //*******************************************************************************************************
        try{
            //Get the CRL Distribution Points
            CRLDistributionPoints crlDps = (CRLDistributionPoints)cert.getExtension(CRLDistributionPoints.oid);
            String crlDpString="";
            if (crlDps !=null){
                Enumeration dps=crlDps.getDistributionPoints(); 
                while (dps.hasMoreElements()){
                    // Each distribution point's name is cast to GeneralNames. If one has another
                    // type, the ClassCastException drops the whole CRL section, including names
                    // already collected. Names from all points go into one comma-separated list.
                    Enumeration names=((GeneralNames)((DistributionPoint)dps.nextElement()).getDistributionPointName()).getNames();
                    while(names.hasMoreElements()){
                        GeneralName gn=(GeneralName)names.nextElement();
                        if (crlDpString.length() > 0) {crlDpString = crlDpString + ", ";}crlDpString = crlDpString + gn.getName();
                    }    
                }
                bucertData = bucertData + buResourceBundle.getString("SCUtils_220") + crlDpString + "\n\n";  
            }    
        } catch (Exception e){}
        //*******************************************************************************************************
        //*******************************************************************************************************
        try{
            //subjectAlternateName
            SubjectAltName subAltName = (SubjectAltName)cert.getExtension(SubjectAltName.oid);
            if (subAltName !=null){
                bucertData = bucertData + buResourceBundle.getString("SCUtils_230") + subAltName.toString() + "\n\n";  
            }    
        } catch (Exception e){}
        //*******************************************************************************************************
        //*******************************************************************************************************
        try{
            //Basic Constraints
            BasicConstraints bc = (BasicConstraints)cert.getExtension(BasicConstraints.oid);
            if (bc !=null){
                // A present Basic Constraints extension yields one of two labels depending on the
                // CA flag; no path length is shown.
                if (bc.ca()){
                    bucertData = bucertData + buResourceBundle.getString("SCUtils_240") + "\n\n";  
                }else{
                    bucertData = bucertData + buResourceBundle.getString("SCUtils_250") + "\n\n";  
                }        

            }    
        } catch (Exception e) {}
        //*******************************************************************************************************
        //*******************************************************************************************************
        // QCStatement 
        try{
            // Uses the same statement search as isQualifiedCertificate. Here, though, one of two
            // labels is written even when the QCStatements extension is absent, so this section
            // appears for every certificate unless an exception occurs.
            boolean qcStatementFound=false;
            ObjectID qcStatementObjectID=new ObjectID("0.4.0.1862.1.1");
            QCStatements qcStatementExt=(QCStatements)cert.getExtension(new ObjectID("1.3.6.1.5.5.7.1.3"));
            if(qcStatementExt!=null){
                QCStatement[] qcStatements=qcStatementExt.getQCStatements();
                for(int i=0; i<qcStatements.length;i++){
                    if(qcStatements[i].getStatementID().equals(qcStatementObjectID)){
                        qcStatementFound =true;
                        break;
                    }
                }    
            }
            if (qcStatementFound){
                bucertData = bucertData + buResourceBundle.getString("SCUtils_260") + "\n\n";  
            }else{
                bucertData = bucertData + buResourceBundle.getString("SCUtils_270") + "\n\n";  
            }        
        } catch (Exception e) {}
        //*******************************************************************************************************        
        //*******************************************************************************************************        
        // Fingerprints
	try {bucertData = bucertData + buResourceBundle.getString("SCUtils_280") + " (SHA-1):" + getCertificateFingerPrints(cert.getEncoded(), "SHA1") + "\n\n";} catch (Exception e) {} 

	// The RIPEMD-160 line ends without the blank lines. getCertificateFingerPrints catches its own
	// errors, so an unavailable digest puts exception text into the output. The surrounding catch
	// covers only getEncoded and the bundle lookup.
	try{bucertData = bucertData + buResourceBundle.getString("SCUtils_280") + " (RIPEMD-160):" + getCertificateFingerPrints(cert.getEncoded(), "RIPEMD-160");} catch (Exception e){}
       return bucertData; 
    }
    
    /**
     * returns the hash value of the certificate,
     * enabling to compare a cert with another
     * this value is always derived by encoding it
     * with DER according to the X509 standard!
     *
     * @return the certificate fingerprints.
     */
    public static String getCertificateFingerPrints(byte[] certInDER, String alg) {
        
        Log log = Log.getInstance();
        log.write("class SCUtils: getCertificateFingerPrints:", 2);

        // Digest bytes become upper-case hex, two digits each, with a space after every two bytes,
        // so {0xAB, 0x01, 0x02} gives "AB01 02". On any failure, such as an unknown algorithm
        // name, the method logs it and returns the exception's toString instead of throwing.
        // Callers therefore receive error text in place of the fingerprint.
        String cerHextFingerPrints = "";      
        try {
            MessageDigest md = MessageDigest.getInstance(alg);
            md.update(certInDER);
            byte[] data = md.digest();
            for(int i=0; i<data.length; i++) {
                if(i>0 && i%2==0) {cerHextFingerPrints += " ";} ;
                String temp=Integer.toHexString(0xff & data[i]); 
                if (temp.length()==1){cerHextFingerPrints += "0";}  
                cerHextFingerPrints += temp.toUpperCase();
            }
        } catch(Exception e) {
            log.write("class SCUtils: getCertificateFingerPrints: Exception:" + e.getMessage(), 2);
            return e.toString();
        } 
        return cerHextFingerPrints;
    }
    
    /**
     * Formats in the default time zone with no zone marker, unlike the GMT text in getCertData. A
     * null date throws.
     */
    public static String getDateString(Date inDate){
	SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	return df.format(inDate);
    }  

    /**
     * Clears only the millisecond field, in the default time zone, and keeps whole seconds. Null
     * passes through so that checkCertValidity can test for it afterwards.
     */
    public static Date getDateWithoutMillisec(Date inDate){
        if(inDate == null) {
            return null;
        } else {
            Calendar c = Calendar.getInstance();
            c.setTime(inDate);
            c.set(Calendar.MILLISECOND, 0);

            return c.getTime();
        }
    }

    /**
     * Returns the subject's getName text as is, without the RFC2253 handling of toRFC2253String.
     */
    public static String getSubjectDN(X509Certificate cert) {
            return cert.getSubjectDN().getName();
    }  

    /**
     * Returns true only when the certificate's QCStatements extension holds a statement whose ID
     * equals the one built below. An absent extension, no match, or any exception while reading it
     * gives false.
     */
    public static boolean isQualifiedCertificate(X509Certificate cert){
        Log log = Log.getInstance();
        log.write("class SCUtils: isQualifiedCertificate:", 2);
        try{
            boolean qcStatementFound=false;
            ObjectID qcStatementObjectID=new ObjectID("0.4.0.1862.1.1");
            QCStatements qcStatementExt=(QCStatements)cert.getExtension(new ObjectID("1.3.6.1.5.5.7.1.3"));
            if(qcStatementExt!=null){
                QCStatement[] qcStatements=qcStatementExt.getQCStatements();
                for(int i=0; i<qcStatements.length;i++){
                    if(qcStatements[i].getStatementID().equals(qcStatementObjectID)){
                        qcStatementFound =true;
                        return qcStatementFound;
                    }
                }    
            }    
        }catch (Exception e){ }            
        return false;            
    }
    
    /**
     * HexEncodes the byte to a string.
     *
     * @param input the input to encode.
     * @param blanks if true a blank is inserted after every two bytes, otherwise en block
     * @return the input encoded as a hex string.
     */
    public static String toHex(byte[] input,boolean blanks) {
        // A null array gives null, not an empty string. Each byte's value indexes the digit table
        // twice: 0xA7 is 167, 167/16 = 10 gives 'A' and 167%16 = 7 gives '7'. With blanks set, a
        // space goes before every even byte index after the first, so {0x0A, 0xFF, 0x10} gives
        // "0AFF 10", the same grouping as the fingerprints.
        if(input==null){return null;}
        String hexstring="0123456789ABCDEF";
        StringBuffer output = new StringBuffer();
        for (int i=0; i<input.length; i++){
            if (blanks) {
                if (i>0 && i%2==0){output.append(" ");}
            }
        int index = input[i] & 0xff;
        char a = hexstring.charAt(index/16);//high
        char b = hexstring.charAt(index%16);//low
        output.append(a);
        output.append(b);
        }
        return output.toString();
    }    
    /**
     * Parses a hex encoded String to bytes.
     *
     * @param hexstring the hexstring to parse. No blanks are allowed. The hexstring has to be multiples of 2.
     * @return the found bytes.
     */
    public static byte[] fromHex(String hexstring)  throws Exception{
        // Null, empty or odd-length input is refused with a plain Exception. Any pair that is not
        // valid hex, for example one containing a blank as toHex output with blanks does, makes
        // Integer.parseInt throw NumberFormatException.
        if (hexstring==null){
            throw new Exception("String must not be null for conversion");
        }
        
        int size=hexstring.length();

        if (size==0 || (size%2!=0)){
            throw new Exception("Must not be 0 or odd length string");
        }
        
        byte[] value=new byte[size/2];
        for (int i=0, j=0; i<size;){
            // Each pair is parsed as 0..255 and narrowed to a byte, so "FF" becomes -1. Case does
            // not matter: "0aFF" gives {0x0A, (byte)0xFF}.
            int temp = Integer.parseInt(hexstring.substring(i, i+2),16);
            value[j++]=(byte)temp;
            i+=2;
        }    
        return value;   
    }
        
    /**
     * Constructs an quoted RFC2253 command from the unsorted description.
     * E-Mail is a possible unquoted input.
     * @param unformatedString the unordered RDN list.
     */  
    public static String toRFC2253String(String unformatedString){
        try{
            if (unformatedString==null){
                return null;
            } else {
               // Delegates to UTF8String.getRFC2253String. On any exception the input comes back
               // unchanged, as in fromRFC2253String.
               return UTF8String.getRFC2253String(unformatedString);
            }    
        }catch (Exception e){
            return unformatedString;
        }    
    }     
    
    /**
     * Removes milliseconds from Date object
     *
     * @return Date
     */
    public static Date truncateMilliseconds(Date olddate) {
	// Integer division truncates toward zero. For dates after 1970 this drops the milliseconds, so
	// 1500 ms becomes 1000. Dates before 1970 move forward instead, so -1500 becomes -1000. A null
	// date throws.
	long temp = (olddate.getTime()/1000) * 1000;
	Date newdate=new Date(temp);
	return newdate;
    }

/**
 *  Creates IAIK-signature format from a row one.
 *
 *  @param rowSig row signature data
 *  @param pkey public key of the signer
 */
    public static byte[] createIAIKSignatureFormat(byte[] rowSig, ECPublicKey pkey) throws Exception {
        
        try {
            byte[] padding = {0};
            byte[] eB = null; 
            byte[] r = null, s = null;
            BigInteger bigr;
            BigInteger bigs;

            //validation: row signature is {(key length)}*2 bytes lengt
            int ak = SCUtils.getECDSAKeyLen(pkey);

            // The raw signature must be exactly ak bytes, with r in the first half and s in the
            // second. With ak = 64, r is bytes 0..31 and s is bytes 32..63. An odd ak puts the
            // extra byte in s.
            if (rowSig.length == ak) {

                r = cut(rowSig,0,ak/2);
                s = cut(rowSig,ak/2,ak);

                //the first bit we set must not be 1
                if(r[0] < 0)
                    r = concat(padding,r);
                //the first bit we set must not be 1
                if(s[0] < 0)
                    s = concat(padding,s);

                // BigInteger(byte[]) reads two's complement, so a first byte with its top bit set,
                // such as 0x80, would give a negative value. The zero byte prepended above keeps r
                // and s positive before they go to SignatureFormater.getSignature, whose output is
                // returned.
                bigr = new BigInteger(r); 
                bigs = new BigInteger(s);

                return SignatureFormater.getSignature(bigr, bigs);   
            } else {
                throw new Exception("signature length != key length (" + rowSig.length + " != " + ak + ")");
            }
        } catch (Exception ex) {
            // Every failure, including the length mismatch thrown above, is rethrown as a plain
            // Exception with this prefix on its message. The original exception type and stack
            // trace are not kept.
            throw new Exception("createIAIKSignatureFormat exception: " + ex.getMessage());
        }
    }


    /**
     *  Check format of row ECDSA signature.
     *
     *  @param signBuffer data to signature
     *  @param pkey public key of the signer
     */
    public static boolean isRowECDSASignature(byte[] signBuffer, ECPublicKey pkey){ 

        // Only the length is compared with getECDSAKeyLen; the content is not checked. A null
        // buffer throws.
        int ak = SCUtils.getECDSAKeyLen(pkey);

        if (signBuffer.length == ak){ 
            return true;
        } else {
            return false;     
        }
    }

    public static  int getECDSAKeyLen(ECPublicKey key){
       // Sums the lengths of the toByteArray forms of the public point's two coordinates. These
       // are minimal two's-complement encodings. A coordinate with its top bit set therefore
       // counts one extra sign byte, and one with leading zero bytes counts fewer.
       int ret = key.getW().getCoordinates().getX().toByteArray().length + key.getW().getCoordinates().getY().toByteArray().length;
       return ret;
    }

    public static byte [] concat(byte [] b, byte [] a) {
        
        // When either side is null or empty, the other array itself is returned, not a copy, so
        // the result may share storage with an argument. Two nulls give null. Otherwise b comes
        // first, then a.
        if (b == null || b.length == 0) {
            return a;
        } else if (a == null || a.length == 0 ) {
            return b;
        }
        byte [] ret = new byte[b.length + a.length];
        System.arraycopy(b, 0, ret, 0, b.length);
        System.arraycopy(a, 0, ret, b.length, a.length);
        return ret;
        
    }
        
    public static byte[] cut(byte [] in, int from, int to) throws Exception{
        
        // from is inclusive and to is exclusive, so cut(x, 2, 5) gives x[2], x[3] and x[4]. A
        // range outside in makes System.arraycopy throw IndexOutOfBoundsException, and a null in
        // throws NullPointerException.
        int ltc = to - from;
        if (ltc <= 0){
            throw new Exception("Error 'to' lower or equal 'from'");
        }
        
        byte [] ret = new byte[ltc];
        
        System.arraycopy(in,from,ret,0,ltc);
        
        return ret;
    }
}
