/*
 * Checks JSON from pairing responses and from signed label print tasks, and turns each into typed
 * results (PairingState, LabelTask) or throws ProtocolException with a code string. A pairing
 * response is validated on its own. A task is checked against that pairing state, then its label
 * size, payload and optional layout are validated. After that, three integrity checks run in a
 * fixed order: payload checksum, envelope checksum, then an Ed25519 signature over the canonical
 * envelope. The object holds only constant sets, so calls share no mutable state, but parseTask
 * needs a PairingState from an earlier pairing parse.
 */
package com.cyritro.live.protocol

object LabelContractValidator {
    /**
     * Allowed values for TEXT and shape element fields; membership is an exact, case-sensitive
     * string or integer match.
     */
    private val FONT_FAMILIES = setOf("Arial", "Noto Sans SC", "Microsoft YaHei", "Times New Roman", "Courier New")
    private val FONT_WEIGHTS = setOf(400, 500, 600, 700)
    private val HORIZONTAL_ALIGN = setOf("left", "center", "right")
    private val VERTICAL_ALIGN = setOf("top", "middle", "bottom")
    private val OVERFLOW_MODES = setOf("WRAP", "CLIP", "SHRINK")
    private val BORDER_STYLES = setOf("solid", "dashed", "dotted")

    /**
     * The size cap is measured on the parsed value re-serialized without whitespace, not on the
     * raw string, so formatting spaces in raw do not count toward MAX_PAIRING_BYTES.
     */
    fun parsePairingResponse(raw: String, nowMs: Long): PairingState {
        val json = JsonParser.parse(raw)
        if (canonicalSizeOf(json) > LabelContract.MAX_PAIRING_BYTES) throw ProtocolException("INVALID_PAIRING_RESPONSE")
        return validatePairingState(json, nowMs)
    }

    /**
     * Same flow as pairing parsing, but an oversize task reports INPUT_TOO_LARGE instead of the
     * pairing error code.
     */
    fun parseTask(raw: String, pairing: PairingState, nowMs: Long): LabelTask {
        val json = JsonParser.parse(raw)
        if (canonicalSizeOf(json) > LabelContract.MAX_TASK_BYTES) throw ProtocolException("INPUT_TOO_LARGE")
        return validateSignedLabelTask(json, pairing, nowMs)
    }

    fun validatePairingState(value: Json, nowMs: Long): PairingState {
        // Every failure here reports INVALID_PAIRING_RESPONSE, except an expired token, which
        // reports PAIRING_EXPIRED.
        val o = value.obj("INVALID_PAIRING_RESPONSE")
        assertExactKeys(
            o,
            listOf("version", "deviceId", "companyId", "deviceToken", "tokenExpiresAtMs", "signingKeyId", "signingPublicKeyPem"),
            code = "INVALID_PAIRING_RESPONSE",
        )
        // The !! lookups cannot fail because assertExactKeys has already required all seven keys.
        if (o["version"]!!.int("INVALID_PAIRING_RESPONSE") != LabelContract.VERSION) throw ProtocolException("INVALID_PAIRING_RESPONSE")
        val publicKey = o["signingPublicKeyPem"]!!.text("INVALID_PAIRING_RESPONSE")
        if (!Ed25519.isValidPem(publicKey)) throw ProtocolException("INVALID_PAIRING_RESPONSE")
        val expiresAt = o["tokenExpiresAtMs"]!!.long("INVALID_PAIRING_RESPONSE")
        // A token that expires exactly now is already rejected; e.g. expiresAt 5000 with nowMs
        // 5000 throws PAIRING_EXPIRED.
        if (expiresAt <= nowMs) throw ProtocolException("PAIRING_EXPIRED")
        return PairingState(
            deviceId = o.requireIdentifier("deviceId", "INVALID_PAIRING_RESPONSE"),
            companyId = o.requireIdentifier("companyId", "INVALID_PAIRING_RESPONSE"),
            deviceToken = o.requireText("deviceToken", 4_096, "INVALID_PAIRING_RESPONSE"),
            tokenExpiresAtMs = expiresAt,
            signingKeyId = o.requireIdentifier("signingKeyId", "INVALID_PAIRING_RESPONSE"),
            signingPublicKeyPem = publicKey,
        )
    }

    fun validateSignedLabelTask(value: Json, pairing: PairingState, nowMs: Long): LabelTask {
        // Unlike pairing validation, most task failures use the default INVALID_SCHEMA code unless
        // a more specific one is given.
        val o = value.obj()
        // layout is the only optional top-level key; any extra or missing key rejects the task.
        assertExactKeys(
            o,
            listOf(
                "version",
                "labelTaskId",
                "physicalJobId",
                "companyId",
                "deviceId",
                "signatureKeyId",
                "labelType",
                "signatureIssuedAtMs",
                "signatureExpiresAtMs",
                "widthMm",
                "heightMm",
                "dpi",
                "widthPx",
                "heightPx",
                "pageCount",
                "copies",
                "payload",
                "payloadChecksum",
                "envelopeChecksum",
                "payloadSignature",
            ),
            optional = listOf("layout"),
        )
        if (o["version"]!!.int() != LabelContract.VERSION) throw ProtocolException("INVALID_SCHEMA")
        val labelType = o["labelType"]!!.text()
        if (labelType != LabelContract.LABEL_TYPE_CUSTOMER_NAME && labelType != LabelContract.LABEL_TYPE_CARGO_LOCATION) throw ProtocolException("INVALID_LABEL_TYPE")
        val companyId = o.requireIdentifier("companyId")
        val deviceId = o.requireIdentifier("deviceId")
        val signatureKeyId = o.requireIdentifier("signatureKeyId")
        // All three values must equal the pairing state. This runs before the size, time and hash
        // checks, so a task meant for another device or key fails early with PAIRING_MISMATCH.
        if (companyId != pairing.companyId || deviceId != pairing.deviceId || signatureKeyId != pairing.signingKeyId) {
            throw ProtocolException("PAIRING_MISMATCH")
        }

        val spec = validateLabelSpec(o)
        val issuedAt = o["signatureIssuedAtMs"]!!.long("INVALID_EXPIRY")
        val expiresAt = o["signatureExpiresAtMs"]!!.long("INVALID_EXPIRY")
        // Worked case: with nowMs 1000, a task with issuedAt 900 and expiresAt 1000 is
        // TASK_EXPIRED. issuedAt may run ahead of nowMs by up to MAX_FUTURE_SKEW_MS. The lifetime
        // must be positive and at most MAX_TASK_LIFETIME_MS.
        if (expiresAt <= nowMs) throw ProtocolException("TASK_EXPIRED")
        if (issuedAt > nowMs + LabelContract.MAX_FUTURE_SKEW_MS) throw ProtocolException("TASK_NOT_YET_VALID")
        if (expiresAt <= issuedAt || expiresAt - issuedAt > LabelContract.MAX_TASK_LIFETIME_MS) {
            throw ProtocolException("INVALID_EXPIRY")
        }

        // The payload is validated per label type into a typed value. The checksum body is then
        // rebuilt from that value, not from the raw JSON, so only fields that passed validation
        // are hashed.
        val payload = validatePayload(labelType, o["payload"]!!)
        val layoutJson = o["layout"]
        // Layout elements are parsed to check their bounds against the paper. The raw layout JSON,
        // not the parsed list, is what goes into both hashes.
        val layout = layoutJson?.let { validateLayout(it, spec.widthMm, spec.heightMm) }
        val printPayload = buildPayloadBody(labelType, spec, payload, layoutJson)
        val expectedPayloadChecksum = CanonicalJson.sha256Hex(CanonicalJson.canonicalize(printPayload))
        val receivedPayloadChecksum = o["payloadChecksum"]!!.text("INVALID_PAYLOAD_CHECKSUM")
        // The format check runs first, so a malformed checksum gives INVALID_PAYLOAD_CHECKSUM and
        // a well-formed but different one gives PAYLOAD_CHECKSUM_MISMATCH.
        if (!LabelContract.HEX_SHA256.matches(receivedPayloadChecksum)) throw ProtocolException("INVALID_PAYLOAD_CHECKSUM")
        if (!timingSafeEquals(receivedPayloadChecksum, expectedPayloadChecksum)) throw ProtocolException("PAYLOAD_CHECKSUM_MISMATCH")

        // The envelope is rebuilt with a fixed key set that leaves out envelopeChecksum and
        // payloadSignature, since those two cover the envelope itself. Size fields reuse the
        // received number literals through numberLiteral.
        val envelope = linkedMapOf<String, Json>(
            "version" to Json.Num("1"),
            "labelTaskId" to Json.Str(o.requireIdentifier("labelTaskId")),
            "physicalJobId" to Json.Str(o.requireIdentifier("physicalJobId")),
            "companyId" to Json.Str(companyId),
            "deviceId" to Json.Str(deviceId),
            "signatureKeyId" to Json.Str(signatureKeyId),
            "signatureIssuedAtMs" to Json.Num(issuedAt.toString()),
            "signatureExpiresAtMs" to Json.Num(expiresAt.toString()),
            "labelType" to Json.Str(labelType),
            "widthMm" to Json.Num(o.numberLiteral("widthMm")),
            "heightMm" to Json.Num(o.numberLiteral("heightMm")),
            "dpi" to Json.Num(o.numberLiteral("dpi")),
            "widthPx" to Json.Num(o.numberLiteral("widthPx")),
            "heightPx" to Json.Num(o.numberLiteral("heightPx")),
            "pageCount" to Json.Num(o.numberLiteral("pageCount")),
            "copies" to Json.Num(o.numberLiteral("copies")),
            "payload" to o["payload"]!!,
            "payloadChecksum" to Json.Str(receivedPayloadChecksum),
        )
        if (layoutJson != null) envelope["layout"] = layoutJson
        // This one canonical string is hashed for the envelope checksum, passed to signature
        // verification, and returned on the LabelTask.
        val canonicalEnvelope = CanonicalJson.canonicalize(Json.Obj(envelope))
        val expectedEnvelopeChecksum = CanonicalJson.sha256Hex(canonicalEnvelope)
        val receivedEnvelopeChecksum = o["envelopeChecksum"]!!.text("INVALID_ENVELOPE_CHECKSUM")
        if (!LabelContract.HEX_SHA256.matches(receivedEnvelopeChecksum)) throw ProtocolException("INVALID_ENVELOPE_CHECKSUM")
        if (!timingSafeEquals(receivedEnvelopeChecksum, expectedEnvelopeChecksum)) throw ProtocolException("ENVELOPE_CHECKSUM_MISMATCH")

        val signature = o["payloadSignature"]!!.text("INVALID_SIGNATURE")
        if (!LabelContract.BASE64URL_ED25519_SIGNATURE.matches(signature)) throw ProtocolException("INVALID_SIGNATURE")
        // A string that matches the pattern but still fails to decode (null) is reported as
        // INVALID_SIGNATURE as well.
        val signatureBytes = Ed25519.decodeBase64Url(signature) ?: throw ProtocolException("INVALID_SIGNATURE")
        // The signature is checked last, after both checksums match. The key comes from the
        // pairing state, whose signingKeyId was already matched against signatureKeyId.
        if (!Ed25519.verify(
                pairing.signingPublicKeyPem,
                canonicalEnvelope.toByteArray(Charsets.UTF_8),
                signatureBytes,
            )
        ) throw ProtocolException("INVALID_SIGNATURE")

        // labelTaskId and physicalJobId were already checked by requireIdentifier while the
        // envelope was built, so plain text() reads suffice here.
        return LabelTask(
            labelTaskId = o["labelTaskId"]!!.text(),
            physicalJobId = o["physicalJobId"]!!.text(),
            companyId = companyId,
            deviceId = deviceId,
            signatureKeyId = signatureKeyId,
            signatureIssuedAtMs = issuedAt,
            signatureExpiresAtMs = expiresAt,
            labelType = labelType,
            spec = spec,
            payload = payload,
            elements = layout,
            templateId = layoutJson?.get("templateId")?.text(),
            templateRevision = layoutJson?.get("templateRevision")?.int(),
            payloadChecksum = receivedPayloadChecksum,
            envelopeChecksum = receivedEnvelopeChecksum,
            payloadSignature = signature,
            canonicalEnvelope = canonicalEnvelope,
        )
    }

    /**
     * Builds the object whose canonical form the payloadChecksum must match. Key order comes from
     * the linked maps, and canonicalization decides the final byte form.
     */
    private fun buildPayloadBody(
        labelType: String,
        spec: LabelSpec,
        payload: LabelPayload,
        layout: Json?,
    ): Json {
        // Optional payload fields are written only when non-null, which mirrors a sender that
        // omitted them.
        val payloadJson = when (payload) {
            is LabelPayload.CustomerName -> Json.Obj(
                linkedMapOf<String, Json>().apply {
                    put("customerDisplayName", Json.Str(payload.customerDisplayName))
                    payload.cargoNo?.let { put("cargoNo", Json.Str(it)) }
                    payload.barcodeValue?.let { put("barcodeValue", Json.Str(it)) }
                },
            )
            is LabelPayload.CargoLocation -> Json.Obj(
                linkedMapOf<String, Json>().apply {
                    // cargoNo goes in only for legacy payloads. In that case validatePayload has
                    // already required a non-empty cargoNo, so orEmpty does not produce an empty
                    // value here.
                    if (payload.isLegacyCargoPayload) put("cargoNo", Json.Str(payload.legacyCargoNo.orEmpty()))
                    put("startLocation", Json.Str(payload.startLocation))
                    payload.liveSessionNo?.let { put("liveSessionNo", Json.Str(it)) }
                    payload.liveCodeSnapshot?.let { put("liveCodeSnapshot", Json.Str(it)) }
                    payload.dimensionLabel?.let { put("dimensionLabel", Json.Str(it)) }
                    payload.locationIdentity?.let { put("locationIdentity", Json.Str(it)) }
                    payload.barcodeValue?.let { put("barcodeValue", Json.Str(it)) }
                    payload.planningStatus?.let { put("planningStatus", Json.Str(it)) }
                },
            )
        }
        // dpi, pageCount and copies are fixed literals; validateLabelSpec has already required
        // them to be 203, 1 and 1. Sizes are spelled by trimNumber, while the envelope keeps the
        // sender's literals.
        val fields = linkedMapOf<String, Json>(
            "labelType" to Json.Str(labelType),
            "widthMm" to Json.Num(trimNumber(spec.widthMm)),
            "heightMm" to Json.Num(trimNumber(spec.heightMm)),
            "dpi" to Json.Num("203"),
            "widthPx" to Json.Num(spec.widthPx.toString()),
            "heightPx" to Json.Num(spec.heightPx.toString()),
            "pageCount" to Json.Num("1"),
            "copies" to Json.Num("1"),
            "payload" to payloadJson,
        )
        // The raw layout JSON is added as received, so the layout's own key order and numbers are
        // part of the payload hash.
        if (layout != null) fields["layout"] = layout
        return Json.Obj(fields)
    }

    /**
     * Spells a double through CanonicalJson.jsNumberToString, so the payload hash uses that form
     * rather than the received literal.
     */
    private fun trimNumber(value: Double): String {
        return CanonicalJson.jsNumberToString(value)
    }

    /**
     * Reads all seven size fields first, then applies the checks in order: finiteness, range,
     * half-millimetre steps, dpi, pixel sizes, then page and copy counts.
     */
    private fun validateLabelSpec(o: Json.Obj): LabelSpec {
        val widthMm = o["widthMm"]!!.number()
        val heightMm = o["heightMm"]!!.number()
        val dpi = o["dpi"]!!.int()
        val widthPx = o["widthPx"]!!.int()
        val heightPx = o["heightPx"]!!.int()
        val pageCount = o["pageCount"]!!.int()
        val copies = o["copies"]!!.int()
        // NaN must be rejected before the range test, because every comparison with NaN is false
        // and the range check would let it through.
        if (widthMm.isInfinite() || widthMm.isNaN() || heightMm.isInfinite() || heightMm.isNaN()) throw ProtocolException("INVALID_LABEL_SPEC")
        if (widthMm < 25.0 || widthMm > 120.0 ||
            heightMm < 20.0 || heightMm > 100.0
        ) throw ProtocolException("INVALID_LABEL_SPEC")
        // Sizes must be whole multiples of 0.5 mm.
        if (Math.round(widthMm * 2).toDouble() != widthMm * 2 || Math.round(heightMm * 2).toDouble() != heightMm * 2) {
            // Worked case: 50.25 mm doubles to 100.5, which Math.round makes 101, so it is
            // rejected. 50.5 mm doubles to exactly 101 and passes.
            throw ProtocolException("INVALID_LABEL_SPEC")
        }
        if (dpi != 203) throw ProtocolException("INVALID_LABEL_SPEC")
        // Pixels are 8 per millimetre. Since sizes are multiples of 0.5 mm, mm × 8 is a whole
        // multiple of 4; e.g. 50.5 mm must come with widthPx 404 and 30 mm with heightPx 240.
        if (widthPx != Math.round(widthMm * 8).toInt() ||
            heightPx != Math.round(heightMm * 8).toInt()
        ) throw ProtocolException("INVALID_LABEL_SPEC")
        if (pageCount != 1 || copies != 1) throw ProtocolException("INVALID_LABEL_SPEC")
        return LabelSpec(widthMm, heightMm, widthPx, heightPx)
    }

    /**
     * Each label type has its own key rules, and the result feeds both the returned task and the
     * rebuilt checksum body.
     */
    private fun validatePayload(labelType: String, value: Json): LabelPayload {
        if (labelType == LabelContract.LABEL_TYPE_CUSTOMER_NAME) {
            val o = value.obj()
            // The traceability pair is all-or-nothing. If either key appears, both are required;
            // e.g. customerDisplayName plus cargoNo without barcodeValue fails the exact-key
            // check.
            val hasTraceability = o.has("cargoNo") || o.has("barcodeValue")
            assertExactKeys(
                o,
                if (hasTraceability) listOf("customerDisplayName", "cargoNo", "barcodeValue") else listOf("customerDisplayName"),
            )
            val displayName = o.requireText("customerDisplayName", 160)
            if (!hasTraceability) return LabelPayload.CustomerName(displayName, null, null)
            val cargoNo = o.requireText("cargoNo", 120)
            val barcodeValue = o.requireText("barcodeValue", 120)
            // The barcode must repeat cargoNo exactly and be printable ASCII, so a cargoNo with
            // non-ASCII characters cannot carry a barcode.
            if (barcodeValue != cargoNo || !printableAscii(barcodeValue)) throw ProtocolException("INVALID_SCHEMA")
            return LabelPayload.CustomerName(displayName, cargoNo, barcodeValue)
        }
        // Also rejects any other label type when this method is called directly, not only through
        // validateSignedLabelTask.
        if (labelType != LabelContract.LABEL_TYPE_CARGO_LOCATION) throw ProtocolException("INVALID_LABEL_TYPE")

        val o = value.obj()
        // Legacy form is decided only by whether cargoNo is present. That in turn makes it
        // required, alongside startLocation.
        val legacy = o.has("cargoNo")
        assertExactKeys(
            o,
            if (legacy) listOf("cargoNo", "startLocation") else listOf("startLocation"),
            optional = listOf("liveSessionNo", "liveCodeSnapshot", "dimensionLabel", "barcodeValue", "locationIdentity", "planningStatus"),
        )
        val planningStatus = o["planningStatus"]?.text()
        if (planningStatus != null) {
            if (planningStatus != "PENDING" && planningStatus != "NOT_REQUESTED") throw ProtocolException("INVALID_SCHEMA")
            // planningStatus may appear only in a non-legacy payload that has neither
            // locationIdentity nor barcodeValue.
            if (legacy || o.has("locationIdentity") || o.has("barcodeValue")) throw ProtocolException("INVALID_SCHEMA")
        }
        val startLocation = o.requireText("startLocation", 160)
        val legacyCargoNo = if (legacy) o.requireText("cargoNo", 120) else null
        // Optional texts use the shared rules: non-empty, within the length limit, no edge
        // whitespace, no control characters.
        val liveSessionNo = o["liveSessionNo"]?.text()?.also { validateText(it, 120) }
        val liveCodeSnapshot = o["liveCodeSnapshot"]?.text()?.also { validateText(it, 60) }
        val dimensionLabel = o["dimensionLabel"]?.text()?.also { validateText(it, 80) }
        // locationIdentity is rejected in legacy payloads and is valid only when it matches
        // LOCATION_IDENTITY and a barcodeValue is also sent.
        val locationIdentity = if (o.has("locationIdentity")) {
            if (legacy) throw ProtocolException("INVALID_SCHEMA")
            val identity = o["locationIdentity"]!!.text()
            if (!LabelContract.LOCATION_IDENTITY.matches(identity) || !o.has("barcodeValue")) {
                throw ProtocolException("INVALID_SCHEMA")
            }
            identity
        } else null
        val barcodeValue = if (o.has("barcodeValue")) {
            val value = o.requireText("barcodeValue", 120)
            val expected = when {
                legacy -> legacyCargoNo
                locationIdentity != null -> "$startLocation@$locationIdentity"
                else -> startLocation
            }
            if (value != expected || !printableAscii(value)) throw ProtocolException("INVALID_SCHEMA")
            value
        } else null
        return LabelPayload.CargoLocation(
            startLocation,
            liveSessionNo,
            liveCodeSnapshot,
            dimensionLabel,
            locationIdentity,
            barcodeValue,
            planningStatus,
            legacyCargoNo,
            legacy,
        )
    }

    /**
     * Validates the layout wrapper, then each element. The element count is capped before any
     * element is parsed.
     */
    private fun validateLayout(value: Json, widthMm: Double, heightMm: Double): List<LabelElement> {
        val o = value.obj()
        assertExactKeys(o, listOf("version", "templateId", "templateRevision", "elements"))
        if (o["version"]!!.int() != LabelContract.VERSION) throw ProtocolException("INVALID_SCHEMA")
        val revision = o["templateRevision"]!!.int()
        // Revisions run from 1 to 1,000,000 inclusive; 0 and negative values are rejected.
        if (revision < 1 || revision > 1_000_000) throw ProtocolException("INVALID_SCHEMA")
        // Called only to validate templateId; the value is read again later when the task is
        // built.
        o.requireIdentifier("templateId")
        val elements = o["elements"]!!.arr()
        if (elements.size > LabelContract.MAX_LAYOUT_ELEMENTS) throw ProtocolException("INVALID_SCHEMA")
        val seen = HashSet<String>()
        // Element ids must be unique within a layout. The first repeated id throws, and elements
        // keep their input order.
        return elements.map { element ->
            validateElement(element, widthMm, heightMm).also {
                if (!seen.add(it.id)) throw ProtocolException("INVALID_SCHEMA")
            }
        }
    }

    /**
     * The allowed keys depend on kind, so kind is read and checked before the exact-key check.
     * TEXT needs its full style set, BARCODE adds only text, and LINE and RECTANGLE add border
     * fields.
     */
    private fun validateElement(value: Json, widthMm: Double, heightMm: Double): LabelElement {
        val o = value.obj()
        val kind = o["kind"]?.text() ?: throw ProtocolException("INVALID_SCHEMA")
        if (kind != "TEXT" && kind != "BARCODE" && kind != "LINE" && kind != "RECTANGLE") throw ProtocolException("INVALID_SCHEMA")
        val isText = kind == "TEXT"
        val isBarcode = kind == "BARCODE"
        val isShape = kind == "LINE" || kind == "RECTANGLE"
        val required = mutableListOf("id", "kind", "xMm", "yMm", "widthMm", "heightMm", "rotation")
        if (isText) required += listOf(
            "text",
            "fontFamily",
            "fontSizePt",
            "fontWeight",
            "align",
            "verticalAlign",
            "lineHeight",
            "overflow",
            "italic",
            "underline",
            "color",
            "backgroundColor",
            "backgroundOpacity",
            "paddingMm",
            "borderWidthPt",
            "borderStyle",
            "borderColor",
            "borderTop",
            "borderRight",
            "borderBottom",
            "borderLeft",
        )
        if (isBarcode) required += "text"
        if (isShape) required += listOf("borderWidthPt", "borderStyle", "borderColor")
        assertExactKeys(o, required)
        val id = o.requireIdentifier("id")
        // Each geometry number must be finite. Otherwise the size, overlap and rotation
        // comparisons below could pass on NaN.
        val x = o["xMm"]!!.number().also { if (it.isInfinite() || it.isNaN()) throw ProtocolException("INVALID_SCHEMA") }
        val y = o["yMm"]!!.number().also { if (it.isInfinite() || it.isNaN()) throw ProtocolException("INVALID_SCHEMA") }
        val elementWidth = o["widthMm"]!!.number().also { if (it.isInfinite() || it.isNaN()) throw ProtocolException("INVALID_SCHEMA") }
        val elementHeight = o["heightMm"]!!.number().also { if (it.isInfinite() || it.isNaN()) throw ProtocolException("INVALID_SCHEMA") }
        val rotation = o["rotation"]!!.number().also { if (it.isInfinite() || it.isNaN()) throw ProtocolException("INVALID_SCHEMA") }
        // Zero or negative sizes are rejected before the overlap test, which subtracts edges and
        // assumes width and height are positive.
        if (elementWidth <= 0.0 || elementHeight <= 0.0) throw ProtocolException("INVALID_SCHEMA")
        // An element may extend past the paper edge, as long as enough of it stays on the paper.
        if (!overlapsPaper(x, y, elementWidth, elementHeight, widthMm, heightMm)) throw ProtocolException("INVALID_SCHEMA")
        // Rotation is limited to plus or minus one full turn, inclusive.
        if (rotation < -360.0 || rotation > 360.0) throw ProtocolException("INVALID_SCHEMA")
        if (isText || isBarcode) {
            val text = o["text"]?.text() ?: throw ProtocolException("INVALID_SCHEMA")
            // Element text is limited to 1 to 500 characters with no control characters. Unlike
            // validateText, leading and trailing spaces are allowed here.
            if (text.isEmpty() || text.length > 500 ||
                LabelContract.CONTROL_CHARACTERS.containsMatchIn(text)
            ) throw ProtocolException("INVALID_SCHEMA")
            // Barcode text is further limited to 1 to 120 printable ASCII characters, space
            // through tilde.
            if (isBarcode && !text.matches(Regex("^[\\x20-\\x7e]{1,120}$"))) throw ProtocolException("INVALID_SCHEMA")
        }
        if (isText) {
            val fontFamily = o["fontFamily"]!!.text()
            if (fontFamily !in FONT_FAMILIES) throw ProtocolException("INVALID_SCHEMA")
            val fontSizePt = o["fontSizePt"]!!.number()
            if (fontSizePt < 5.0 || fontSizePt > 72.0) throw ProtocolException("INVALID_SCHEMA")
            val weight = o["fontWeight"]!!.int()
            if (weight !in FONT_WEIGHTS) throw ProtocolException("INVALID_SCHEMA")
            val align = o["align"]!!.text()
            if (align !in HORIZONTAL_ALIGN) throw ProtocolException("INVALID_SCHEMA")
            val verticalAlign = o["verticalAlign"]!!.text()
            if (verticalAlign !in VERTICAL_ALIGN) throw ProtocolException("INVALID_SCHEMA")
            val lineHeight = o["lineHeight"]!!.number()
            if (lineHeight < 0.8 || lineHeight > 3.0) throw ProtocolException("INVALID_SCHEMA")
            val overflow = o["overflow"]!!.text()
            if (overflow !in OVERFLOW_MODES) throw ProtocolException("INVALID_SCHEMA")
            val backgroundOpacity = o["backgroundOpacity"]!!.number()
            if (backgroundOpacity < 0.0 || backgroundOpacity > 1.0) throw ProtocolException("INVALID_SCHEMA")
            val padding = o["paddingMm"]!!.number()
            if (padding < 0.0 || padding > 20.0) throw ProtocolException("INVALID_SCHEMA")
            val borderWidthPt = o["borderWidthPt"]!!.number()
            if (borderWidthPt < 0.0 || borderWidthPt > 12.0) throw ProtocolException("INVALID_SCHEMA")
            val borderStyle = o["borderStyle"]!!.text()
            if (borderStyle !in BORDER_STYLES) throw ProtocolException("INVALID_SCHEMA")
            // All three colours must match LabelContract.COLOR, including borderColor when the
            // border is not drawn.
            listOf("color", "backgroundColor", "borderColor").forEach {
                if (!LabelContract.COLOR.matches(o[it]!!.text())) throw ProtocolException("INVALID_SCHEMA")
            }
            return LabelElement.Text(
                id = id,
                xMm = x,
                yMm = y,
                widthMm = elementWidth,
                heightMm = elementHeight,
                rotation = rotation,
                text = o["text"]!!.text(),
                fontFamily = fontFamily,
                fontSizePt = fontSizePt,
                fontWeight = weight,
                align = align,
                verticalAlign = verticalAlign,
                lineHeight = lineHeight,
                overflow = overflow,
                italic = o["italic"]!!.bool(),
                underline = o["underline"]!!.bool(),
                color = o["color"]!!.text(),
                backgroundColor = o["backgroundColor"]!!.text(),
                backgroundOpacity = backgroundOpacity,
                paddingMm = padding,
                borderWidthPt = borderWidthPt,
                borderStyle = borderStyle,
                borderColor = o["borderColor"]!!.text(),
                borderTop = o["borderTop"]!!.bool(),
                borderRight = o["borderRight"]!!.bool(),
                borderBottom = o["borderBottom"]!!.bool(),
                borderLeft = o["borderLeft"]!!.bool(),
            )
        }
        // A barcode keeps only its geometry and text; its text was checked above.
        if (isBarcode) return LabelElement.Barcode(id, x, y, elementWidth, elementHeight, rotation, o["text"]!!.text())

        // LINE and RECTANGLE share one Shape type, with kind kept to tell them apart. They get the
        // same border checks as TEXT.
        val borderWidthPt = o["borderWidthPt"]!!.number()
        if (borderWidthPt < 0.0 || borderWidthPt > 12.0) throw ProtocolException("INVALID_SCHEMA")
        val borderStyle = o["borderStyle"]!!.text()
        if (borderStyle !in BORDER_STYLES) throw ProtocolException("INVALID_SCHEMA")
        val borderColor = o["borderColor"]!!.text()
        if (!LabelContract.COLOR.matches(borderColor)) throw ProtocolException("INVALID_SCHEMA")
        return LabelElement.Shape(
            id = id,
            xMm = x,
            yMm = y,
            widthMm = elementWidth,
            heightMm = elementHeight,
            rotation = rotation,
            kind = kind,
            borderWidthPt = borderWidthPt,
            borderStyle = borderStyle,
            borderColor = borderColor,
        )
    }

    /**
     * Measures how much of the element box lies on the paper along each axis. Worked case: x = −5
     * and width 10 on 50 mm paper gives min(5, 50) − max(−5, 0) = 5 mm, and each axis must reach
     * MINIMUM_VISIBLE_LABEL_MM.
     */
    fun overlapsPaper(
        xMm: Double,
        yMm: Double,
        widthMm: Double,
        heightMm: Double,
        paperWidthMm: Double,
        paperHeightMm: Double,
    ): Boolean {
        val overlapWidth = minOf(xMm + widthMm, paperWidthMm) - maxOf(xMm, 0.0)
        val overlapHeight = minOf(yMm + heightMm, paperHeightMm) - maxOf(yMm, 0.0)
        return overlapWidth >= LabelContract.MINIMUM_VISIBLE_LABEL_MM && overlapHeight >= LabelContract.MINIMUM_VISIBLE_LABEL_MM
    }

    /**
     * Rejects the object if any required key is missing or any key is outside required plus
     * optional. A repeat in either list has no effect, because a set is used.
     */
    private fun assertExactKeys(
        value: Json.Obj,
        required: List<String>,
        optional: List<String> = emptyList(),
        code: String = "INVALID_SCHEMA",
    ) {
        val allowed = HashSet<String>(required).also { it.addAll(optional) }
        if (required.any { !value.entries.containsKey(it) } || value.entries.keys.any { it !in allowed }) throw ProtocolException(code)
    }

    /**
     * The value must be text that matches SAFE_ID. An absent key throws the same code as a bad
     * value.
     */
    private fun Json.Obj.requireIdentifier(key: String, code: String = "INVALID_SCHEMA"): String {
        val value = this[key]?.text(code) ?: throw ProtocolException(code)
        if (!LabelContract.SAFE_ID.matches(value)) throw ProtocolException(code)
        return value
    }

    /**
     * Reads a required text value and applies validateText with the given maximum length and error
     * code.
     */
    private fun Json.Obj.requireText(key: String, maximum: Int, code: String = "INVALID_SCHEMA"): String {
        val value = this[key]?.text(code) ?: throw ProtocolException(code)
        validateText(value, maximum, code)
        return value
    }

    /**
     * Rejects empty text, text over the maximum length, text with leading or trailing whitespace,
     * and text with control characters; e.g. " A" and "A " both fail.
     */
    private fun validateText(value: String, maximum: Int, code: String = "INVALID_SCHEMA") {
        if (value.isEmpty() || value.length > maximum || value != value.trim() || LabelContract.CONTROL_CHARACTERS.containsMatchIn(value)) {
            throw ProtocolException(code)
        }
    }

    /**
     * True only for non-empty strings made entirely of space through tilde; "A-1" passes, while
     * "é" or a tab fails.
     */
    fun printableAscii(value: String): Boolean = value.isNotEmpty() && value.all { it in ' '..'~' }

    /**
     * Returns the number exactly as it was spelled in the input, so the envelope hash uses the
     * sender's literal. A missing key or a non-number value throws INVALID_SCHEMA.
     */
    private fun Json.Obj.numberLiteral(key: String): String = (this[key] as? Json.Num)?.literal ?: throw ProtocolException("INVALID_SCHEMA")

    /**
     * Counts UTF-8 bytes of the compact re-serialization; e.g. a raw {"a": 1} counts as {"a":1},
     * which is 7 bytes.
     */
    fun canonicalSizeOf(value: Json): Int {
        return serializePreservingOrder(value).toByteArray(Charsets.UTF_8).size
    }

    // Serializes with the input's own key order, so the size reflects what was received.
    private fun serializePreservingOrder(value: Json): String = when (value) {
        is Json.Str -> CanonicalJson.canonicalize(value)
        is Json.Num -> value.literal
        is Json.Bool -> if (value.value) "true" else "false"
        Json.Null -> "null"
        is Json.Arr -> value.items.joinToString(prefix = "[", postfix = "]", separator = ",") { serializePreservingOrder(it) }
        is Json.Obj -> value.entries.entries.joinToString(prefix = "{", postfix = "}", separator = ",") { entry ->
            "${CanonicalJson.canonicalize(Json.Str(entry.key))}:${serializePreservingOrder(entry.value)}"
        }
    }

    /**
     * Compares two checksum strings by their US-ASCII bytes.
     */
    private fun timingSafeEquals(left: String, right: String): Boolean {
        val a = left.toByteArray(Charsets.US_ASCII)
        val b = right.toByteArray(Charsets.US_ASCII)
        // A length difference returns at once. Only inputs of equal length go through the
        // byte-by-byte loop.
        if (a.size != b.size) return false
        var diff = 0
        // Differences are OR-ed over every byte with no early exit, so the loop time does not
        // depend on where the first mismatch is; e.g. "ab" versus "ac" leaves diff 1 and returns
        // false.
        for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
        return diff == 0
    }
}
