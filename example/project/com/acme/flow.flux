{
  "states": [
    { "name": "start", "action": { "type": "invokeGloop", "name": "com.acme.greet" } },
    { "name": "code", "action": { "type": "invokeCode", "className": "com.foo.Bar" } }
  ]
}
