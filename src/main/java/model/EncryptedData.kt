package model

typealias EncryptedData = app.crypto.EncryptedPayload
