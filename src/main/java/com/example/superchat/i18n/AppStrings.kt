/*
 * Holds the user-facing text for two languages as flat key-to-text maps that use the same keys in
 * the same order. A language tag selects a map, and the two-argument index operator looks up a key
 * with a fallback chain, so lookups never fail. The roomCreated entry carries a {code} placeholder
 * that nothing here fills in; the caller must substitute it.
 */
package com.example.superchat.i18n

/** All user-facing copy in both supported locales. */
object AppStrings {

    /**
     * Portuguese texts. This map serves every language tag other than "en-EU", and it is also the
     * second place a key is looked up when the chosen map lacks it. Any key added here should be
     * added to EN too, or English users will see the Portuguese text.
     */
    val PT = mapOf(
        "appName" to "SuperChat",
        "tagline" to "Chat ponto a ponto com encriptação de ponta a ponta, chamadas de voz, vídeo e partilha de ficheiros pesados.",
        "e2eeBadge" to "E2EE · RGPD · Zero retenção",
        "createRoom" to "Criar nova sala",
        "or" to "ou",
        "joinRoom" to "Entrar na sala",
        "joinPlaceholder" to "Código da sala",
        "privacyNoteHome" to "As suas conversas nunca passam por nenhum servidor. A sinalização serve apenas para o primeiro contacto.",
        "readPrivacy" to "Ler aviso de privacidade",
        "settings" to "Definições",
        "signalingUrl" to "Servidor de sinalização",
        "saveUrl" to "Guardar",
        "roomLabel" to "Sala",
        "copyCode" to "Copiar código",
        "transfers" to "Transferências",
        "transferDone" to "Concluído",
        "transferError" to "Falhou",
        "incomingHint" to "Só ativará a câmara e o microfone se aceitar.",
        "msgPlaceholder" to "Escreva uma mensagem…",
        "attach" to "Partilhar ficheiro",
        "send" to "Enviar",
        "call" to "Chamada de voz e vídeo",
        "leave" to "Sair da sala",
        "consentTitle" to "Ativar câmara e microfone?",
        "consentText" to "A câmara e o microfone só serão utilizados durante a chamada, diretamente entre si e o outro participante. O seu consentimento é necessário nos termos do RGPD e pode ser revogado a qualquer momento.",
        "decline" to "Recusar",
        "accept" to "Aceitar e continuar",
        "privacyTitle" to "Aviso de privacidade",
        "privacySubtitle" to "Tudo o que partilha é entre si e a outra pessoa — nada passa por nós.",
        "privacy1" to "As mensagens, chamadas e ficheiros são encriptados de ponta a ponta (E2EE) de forma nativa pelo WebRTC.",
        "privacy2" to "O servidor de sinalização serve apenas para o primeiro contacto e não armazena mensagens, ficheiros, streams nem IPs.",
        "privacy3" to "Os metadados da ligação são descartados imediatamente após o fim da chamada ou fecho da sala (zero retenção).",
        "privacy4" to "A câmara e o microfone só são ativados com o seu consentimento explícito.",
        "privacy5" to "Os ficheiros partilhados são transferidos diretamente entre utilizadores, em blocos, e nunca são guardados em servidores.",
        "gotIt" to "Compreendo",
        "calling" to "A chamar…",
        "incomingCall" to "Chamada recebida…",
        "connected" to "Ligado",
        "waitingPeer" to "À espera do outro utilizador…",
        "notConnected" to "Ainda não está ligado ao outro utilizador.",
        "roomCreated" to "Sala criada. Código copiado: {code}",
        "roomFull" to "Esta sala já está cheia.",
        "roomNotFound" to "Não foi encontrada nenhuma sala com esse código.",
        "peerJoined" to "O outro utilizador entrou na sala.",
        "peerLeft" to "O outro utilizador saiu da sala.",
        "sending" to "A enviar",
        "receiving" to "A receber",
        "delivered" to "Entregue",
        "corrupt" to "Corrompido",
        "fileReceived" to "Ficheiro recebido e verificado. Transferência iniciada.",
        "fileCorrupt" to "Falha na verificação da integridade do ficheiro.",
        "callDeclined" to "Chamada recusada pelo outro utilizador.",
        "mediaError" to "Não foi possível aceder à câmara ou ao microfone.",
        "newRoom" to "Criar nova sala",
        "copied" to "Copiado",
        "signalingError" to "Erro de ligação ao servidor de sinalização.",
        "peerUnavailable" to "O outro utilizador está indisponível. Saia da sala e volte a criar/entrar.",
        "reconnecting" to "Ligação ao servidor de sinalização reposta. A reentrar na sala…",
        "savedToDownloads" to "Ficheiro guardado em Downloads",
    )

    /**
     * English texts, used only for the exact tag "en-EU". It holds the same 59 keys as PT.
     */
    val EN = mapOf(
        "appName" to "SuperChat",
        "tagline" to "Peer-to-peer chat with end-to-end encryption, voice calls, video and heavy file sharing.",
        "e2eeBadge" to "E2EE · GDPR · Zero retention",
        "createRoom" to "Create new room",
        "or" to "or",
        "joinRoom" to "Join room",
        "joinPlaceholder" to "Room code",
        "privacyNoteHome" to "Your conversations never pass through any server. Signalling is used only for the first contact.",
        "readPrivacy" to "Read the privacy notice",
        "settings" to "Settings",
        "signalingUrl" to "Signalling server",
        "saveUrl" to "Save",
        "roomLabel" to "Room",
        "copyCode" to "Copy code",
        "transfers" to "Transfers",
        "transferDone" to "Done",
        "transferError" to "Failed",
        "incomingHint" to "Your camera and microphone are only activated if you accept.",
        "msgPlaceholder" to "Write a message…",
        "attach" to "Share file",
        "send" to "Send",
        "call" to "Voice and video call",
        "leave" to "Leave room",
        "consentTitle" to "Enable camera and microphone?",
        "consentText" to "The camera and microphone will only be used during the call, directly between you and the other participant. Your consent is required under the GDPR and can be revoked at any time.",
        "decline" to "Decline",
        "accept" to "Accept and continue",
        "privacyTitle" to "Privacy notice",
        "privacySubtitle" to "Everything you share stays between you and the other person — nothing passes through us.",
        "privacy1" to "Messages, calls and files are encrypted end to end (E2EE) natively by WebRTC.",
        "privacy2" to "The signalling server is used only for the first contact and stores no messages, files, streams or IP addresses.",
        "privacy3" to "Connection metadata is discarded immediately after the call ends or the room closes (zero retention).",
        "privacy4" to "The camera and microphone are only activated with your explicit consent.",
        "privacy5" to "Shared files are transferred directly between users, in chunks, and are never stored on servers.",
        "gotIt" to "Understood",
        "calling" to "Calling…",
        "incomingCall" to "Incoming call…",
        "connected" to "Connected",
        "waitingPeer" to "Waiting for the other user…",
        "notConnected" to "You are not connected to the other user yet.",
        "roomCreated" to "Room created. Code copied: {code}",
        "roomFull" to "This room is already full.",
        "roomNotFound" to "No room was found with that code.",
        "peerJoined" to "The other user joined the room.",
        "peerLeft" to "The other user left the room.",
        "sending" to "Sending",
        "receiving" to "Receiving",
        "delivered" to "Delivered",
        "corrupt" to "Corrupted",
        "fileReceived" to "File received and verified. Download started.",
        "fileCorrupt" to "File integrity check failed.",
        "callDeclined" to "The call was declined by the other user.",
        "mediaError" to "Could not access the camera or the microphone.",
        "newRoom" to "Create new room",
        "copied" to "Copied",
        "signalingError" to "Connection error to the signalling server.",
        "peerUnavailable" to "The other user is unavailable. Please leave the room and create/join again.",
        "reconnecting" to "Signalling server connection restored. Rejoining the room…",
        "savedToDownloads" to "File saved in Downloads",
    )

    /**
     * The comparison is exact and case-sensitive, so "en", "en-GB" or "EN-EU" all get the
     * Portuguese map. Only the literal "en-EU" selects English.
     */
    fun dict(lang: String): Map<String, String> = if (lang == "en-EU") EN else PT

    /**
     * Lets callers write AppStrings[lang, key]. The lookup tries the chosen map, then PT, then
     * returns the key itself, so the result is never null and never throws. For example,
     * AppStrings["en-EU", "send"] gives "Send", and AppStrings["en-EU", "nope"] gives "nope".
     * Because both maps hold the same keys, a miss in EN is also a miss in PT, and the raw key is
     * returned.
     */
    operator fun get(lang: String, key: String): String =
        dict(lang)[key] ?: PT[key] ?: key
}
