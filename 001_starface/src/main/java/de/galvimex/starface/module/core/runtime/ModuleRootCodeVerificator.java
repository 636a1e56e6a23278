/*
 * Checks that each script run through an ExecuteAsRoot call carries a valid signature, and records
 * a BasicError on the module for each one that fails. checkModule walks all nested function calls.
 * checkFunctionCallStatement resolves the commandFile resource to a file, and verifyRootCode reads
 * the header lines and the trailing signature block, loads the public key named by KEYID from the
 * gateway, and verifies the signature. Inside verifyRootCode each failure becomes a returned
 * error, not a thrown exception.
 */
package de.galvimex.starface.module.core.runtime;

import callhandling.dataservicelayer.postgresql.gateway.ModulePostgreSqlGateway;

import de.starface.core.component.StarfaceDependencyInjection;
import de.starface.core.component.annotation.ComponentField;
import de.starface.license.manager.ws.generated.license.ModulePublicKey;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.errors.BasicError;
import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.core.model.resource.Resource;
import de.galvimex.starface.module.core.model.statement.AbstractFunctionCallStatement;

import jakarta.xml.bind.DatatypeConverter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class ModuleRootCodeVerificator extends StarfaceDependencyInjection {

	private static final String SIGNATURE_HEADER = "\n######SIGNATURE######\n#";
	private static final String SIGNATURE_FOOTER = "\n#####/SIGNATURE######\n\n";
	/**
	 * The header and footer are 24 characters each, so 24 + 1024 + 24 = 1072. This assumes the
	 * signature block ends the file and holds exactly 1024 hex characters.
	 */
	private static final int CUT_LENGTH = SIGNATURE_HEADER.length() + 1024 + SIGNATURE_FOOTER.length();
	
	@ComponentField
	private ModulePostgreSqlGateway modulePostgreSqlGateway;
	
	/**
	 * Verifies the root code of every ExecuteAsRoot call of the given Module
	 */
	public void checkModule(Module module, ModuleRuntime moduleRuntime) {
		// One exception stops the remaining calls and is only logged; no error is added to the
		// module.
		try {
			for (AbstractFunctionCallStatement fcs : module.getFunctionCallsDeep()) {
				checkFunctionCallStatement(fcs, module, moduleRuntime);
			}
		}
		catch(Exception e) {
			log.error("Error while checking for ExecuteAsRoot Function");
		}
	}
	
	public void checkFunctionCallStatement(AbstractFunctionCallStatement fcs, Module module, ModuleRuntime moduleRuntime) {
		if ( fcs.getTarget().getTargetName().equals("ExecuteAsRoot")) {
			// The commandFile input holds the id of the script resource.
			String resourceId = fcs.getInputVarValue("commandFile");
			
			Resource r = moduleRuntime.getLoadedResource(resourceId);
			// This also fails for null, so an unresolved id adds no error.
			if (r instanceof FileResource) {
				FileResource signedCodeResource = (FileResource) r;
				Optional<BasicError> beO = verifyRootCode(signedCodeResource.getRealFile(), module);
				if (beO.isPresent()) {
					module.addError(beO.get());
				}
			}
		}
	}
	
	public Optional<BasicError> verifyRootCode(File f, Module module) {
		try {

			byte[] input = FileUtils.readFileToByteArray(f);
			
			String fileContent = new String(input, StandardCharsets.UTF_8);
			boolean verified = false;
			
			// All five markers only have to appear somewhere in the file; if any is missing, the
			// no-signature error is returned.
			if (fileContent.contains("#SIGNATUREID=") && 
					fileContent.contains("KEYID=") && 
					fileContent.contains("ALGORITHM=") &&
					fileContent.contains(SIGNATURE_HEADER) &&
					fileContent.contains(SIGNATURE_FOOTER)
					) {
				
				// Extract Signature and signatureId
				String signatureId = StringUtils.substringBetween(fileContent, "#SIGNATUREID=", "\n");
				// Takes the hex text between the first header and the footer that follows it.
				String signatureStr = StringUtils.substringBetween(fileContent, 
						SIGNATURE_HEADER, 
						SIGNATURE_FOOTER);

				// convert hex string to bytes
				byte[] signature = DatatypeConverter.parseHexBinary(signatureStr);

				// The signed bytes are everything before the trailing block, so the header lines
				// are covered by the signature.
				byte[] signedCode = extractSignedCode(input);

				String codeHeaderCombo = new String(signedCode);
				// KEYID and ALGORITHM are read only from the signed part. A missing KEYID becomes
				// "", which makes parseLong throw; the catch below turns that into an error.
				String keyId = StringUtils.trimToEmpty(StringUtils.substringBetween(codeHeaderCombo, "KEYID=", "\n"));
				String algorithm = StringUtils.substringBetween(codeHeaderCombo, "ALGORITHM=", "\n");
				
				PublicKey pubKey = getPublicKey(keyId);
				verified = verifySignature(signedCode, signature, pubKey, algorithm);
				
				if (!verified) {
					log.error("Could not verify Root Shell Script with signatureId " + signatureId);
					BasicError be = new BasicError("Could not verify Root Shell Script with signatureId " + signatureId, "", BasicError.Level.ERROR);
					return Optional.of(be);
				}
				return Optional.empty();
				
			}
			else {
				log.error("Uploaded Root Shell Script to module: " + module.getName() + "has no verification signature");
				BasicError be = new BasicError("Uploaded script has no verification signature", "", BasicError.Level.ERROR);
				return Optional.of(be);
			}
		}
		catch (Exception e) {
			log.error("Error during verification of root-code for Module " + module.getName(), e);
			BasicError be = new BasicError("Error during verification of root-code for Module " + module.getName(), "", BasicError.Level.ERROR);
			return Optional.of(be);
		}
	}

	/**
	 * For example, a 1500-byte file yields bytes 0 to 427 as signed code. An input shorter than
	 * 1072 bytes makes copyOfRange throw, which verifyRootCode reports as an error.
	 */
	protected byte[] extractSignedCode(byte[] input) {
		
		// Extract Source-Code that has been verified
		int totalLengthOfCode = input.length - CUT_LENGTH;
		byte[] signedCode = Arrays.copyOfRange(input, 0, totalLengthOfCode);
		
		return signedCode;
	}

	private boolean verifySignature(byte[] signedCodeWithInfoHeaders, byte[] signatureString, PublicKey publicKey, String algorithm) throws Exception {
		Signature sig = Signature.getInstance(algorithm);
		sig.initVerify(publicKey);
		sig.update(signedCodeWithInfoHeaders);
		return sig.verify(signatureString);
	}

	/**
	 * The key row's publicKey field is a file path. That file's Base64 content decodes to X.509
	 * key bytes, and the key algorithm comes from the row, not from the script.
	 */
	private PublicKey getPublicKey(String keyId) throws Exception {
		
		 Optional<ModulePublicKey> keyAttributesO = modulePostgreSqlGateway.getModulePublicKey(Long.parseLong(keyId));

		 // This must run before the get calls below, which would fail on an absent key.
		 checkKeyPrequisites(keyId, keyAttributesO);

	        byte[] keyBytesBase64 = Files.readAllBytes(Paths.get(keyAttributesO.get().getPublicKey()));
	        
	        byte[] keyBytes = Base64.decodeBase64(keyBytesBase64);
	        
			X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
			KeyFactory kf = KeyFactory.getInstance(keyAttributesO.get().getAlgorithm());
			PublicKey pubKey = kf.generatePublic(spec);
			
			return pubKey;
	}
	
	/**
	 * Check for the given publicKey and its attributes if the key is available and allowed to be used.
	 * If either of the prequisites fail, an exception will be thrown. Module Execution is denied in case of a false state.
	 */
	private void checkKeyPrequisites(String keyId, Optional<ModulePublicKey> keyAttributesO) {
		
		// Absent and revoked keys both throw, so verification stops before any file read.
		if (!keyAttributesO.isPresent()) {
			throw new IllegalStateException("No public key found for keyId" + keyId +"\nCannot verify root code. Denying Module Execution!");
		} else if (keyAttributesO.get().isRevoked()) {
			throw new IllegalStateException("The PublicKey for ID " + keyId + " has been revoked. Denying Module Execution!");
		}
	}
}
