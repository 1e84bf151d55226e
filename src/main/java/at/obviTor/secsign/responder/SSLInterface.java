package at.obviTor.secsign.responder;

/**
 * Schnittstelle zu einem TLS-Vorbau; der Responder führt sie nur als (leere) Variable, TLS macht
 * der SecureSocketResponder selbst
 */
interface SSLInterface
{
}
